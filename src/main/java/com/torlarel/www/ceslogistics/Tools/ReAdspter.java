/*
 * Adapter for a ListView of history orders whose behaviour depends on the constructor used: the
 * listener constructor leaves tag at 1, and the two-argument one sets it to 2. Only tag 2 builds
 * rows. It inflates the history item layout once per new view, keeps its three TextViews in a
 * Component holder, and fills them on every getView from the keys history_orderid,
 * history_order_stats and history_order_time.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.R;

import java.util.List;
import java.util.Map;

public class ReAdspter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    private List<Map<String, Object>> data;
    private MyClickListener mListener;
    /**
     * 1 by default; only the two-argument constructor changes it.
     */
    private int tag = 1;

    /**
     * Stores the listener only; tag stays 1, so getView builds no rows for this instance.
     */
    public ReAdspter(Context context, List<Map<String, Object>> data, MyClickListener listener) {
        mListener = listener;
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    public ReAdspter(Context context, List<Map<String, Object>> data) {
        tag = 2;
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        // For tag 1 the branch is empty, and the received convertView is returned as is.
        if (tag == 1) {

        } else if (tag == 2) {
            Component component;
            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                component = new Component();
                convertView = layoutInflater.inflate(R.layout.history_list_item, null);
                component.history_orderid = (TextView) convertView
                        .findViewById(R.id.history_orderid);
                component.history_order_stats = (TextView) convertView
                        .findViewById(R.id.history_order_stats);
                component.history_order_time = (TextView) convertView
                        .findViewById(R.id.history_order_time);

                convertView.setTag(component);
            } else {
                component = (Component) convertView.getTag();

            }
            // Text is set on both paths because a recycled row still shows whatever position it
            // held before.
            component.history_orderid.setText((String) data.get(position).get(
                    "history_orderid"));
            component.history_order_stats.setText((String) data.get(position).get(
                    "history_order_stats"));
            component.history_order_time.setText((String) data.get(position).get(
                    "history_order_time"));

        }
        return convertView;
    }


    /**
     * Casts the view's tag to Integer, as in the detail adapter; no view in this adapter is given
     * a position tag.
     */
    public abstract static class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

        public abstract void myOnClick(int position, View v);
    }

    public abstract static class MyChoice implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

        public abstract void myOnClick(int position, View v);
    }

    /**
     * Holder stored in each row's tag; only the three history fields are filled here.
     */
    public final class Component {
        public ImageView image;
        public Button view;
        public Button button1;
        public Spinner spinner_point;
        public TextView dispatcher;
        public TextView orderID;
        public TextView send_time;
        public TextView history_order_stats;
        public TextView history_orderid;
        public TextView history_order_time;
    }

}
