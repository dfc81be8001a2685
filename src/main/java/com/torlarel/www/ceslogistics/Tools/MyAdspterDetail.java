/*
 * Backs a ListView that shows one order's details, built from a list of maps keyed by field name.
 * Row 0 is a header with orderID, state, userName, userTel and time. Each later row shows one
 * task's pickup and delivery fields. When come is 1, the last row is an action button instead. The
 * userTel text and the button carry their row position as a tag, and their clicks go through this
 * adapter's onClick to the Callback passed in. Because every position is its own view type, a
 * recycled row always belongs to the same position.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.R;

import java.util.List;
import java.util.Map;

public class MyAdspterDetail extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater layoutInflater;
    private Context context;
    private List<Map<String, Object>> data;
    private MyClickListener mListener;
    /**
     * Receives every click the adapter listens for: the header's userTel and the action button.
     */
    private Callback mCallback;
    /**
     * When 1, the last position is drawn as the action button instead of a task row; any other
     * value keeps every non-header row a task row.
     */
    private int come;


    public MyAdspterDetail(Context context, List<Map<String, Object>> data, int come, Callback callback) {
        this.context = context;
        this.data = data;

        this.come = come;
        layoutInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    /**
     * Returning the position makes each row its own view type (position 3 is type 3), so ListView
     * only offers a convertView that was inflated for that same position; this needs
     * getViewTypeCount to exceed the largest position.
     */
    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One more than the row count, so every type from getItemViewType (0 through size-1) is in
        // range; with 5 rows that is 6 types.
        return data.size() + 1;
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
        // A fresh holder is made on each call; on the recycled path it is replaced by the one
        // stored in the view's tag.
        Component component = new Component();
        if (convertView == null) {
            // Position 0 always takes the header layout, even when come is 1 and it is also the
            // last row.
            if (getItemViewType(position) == 0) {
                convertView = layoutInflater.inflate(R.layout.details_list_item_top, null);
                component.orderID = (TextView) convertView
                        .findViewById(R.id.textView28);
                component.state = (TextView) convertView
                        .findViewById(R.id.textView30);

                component.userName = (TextView) convertView
                        .findViewById(R.id.textView32);
                component.userTel = (TextView) convertView
                        .findViewById(R.id.textView35);
                component.time = (TextView) convertView
                        .findViewById(R.id.textView34);
                convertView.setTag(component);
                component.orderID.setText((String) data.get(position).get(
                        "orderID"));
                component.state.setText((String) data.get(position).get(
                        "state"));
                component.userName.setText((String) data.get(position).get(
                        "userName"));
                component.userTel.setText((String) data.get(position).get(
                        "userTel"));
                component.time.setText((String) data.get(position).get(
                        "time"));
                // The position tag lets a MyClickListener subclass recover the row; the click
                // itself goes to this adapter's onClick and then to the callback.
                component.userTel.setOnClickListener(this);
                component.userTel.setTag(position);
            } else {
                // Only with come == 1 and the final position (e.g. position 4 of 5 rows) is the
                // button layout used; that row's map values are not displayed.
                if (come == 1 && position == getCount() - 1) {
                    convertView = layoutInflater.inflate(R.layout.detail_list_item_button, null);
                    component.doButton = (Button) convertView.findViewById(R.id.details_button_do);
                    convertView.setTag(component);
                    component.doButton.setOnClickListener(this);
                    component.doButton.setTag(position);
                } else {
                    convertView = layoutInflater.inflate(R.layout.details_list_item, null);
                    component.renwuID = (TextView) convertView
                            .findViewById(R.id.textView9);
                    component.zongheID = (TextView) convertView
                            .findViewById(R.id.textView10);
                    component.pick_text = (TextView) convertView.
                            findViewById(R.id.pick_text);
                    component.jianshu = (TextView) convertView
                            .findViewById(R.id.pick_text2);
                    component.shijian = (TextView) convertView
                            .findViewById(R.id.textView12);
                    component.gongsi = (TextView) convertView
                            .findViewById(R.id.textView14);
                    component.didian_name = (TextView) convertView.
                            findViewById(R.id.textView15);
                    component.didian = (TextView) convertView
                            .findViewById(R.id.textView16);
                    component.lianxiren = (TextView) convertView
                            .findViewById(R.id.textView18);

                    component.take_text = (TextView) convertView.
                            findViewById(R.id.take_text);
                    component.jianshu2 = (TextView) convertView
                            .findViewById(R.id.take_text2);
                    component.shijian2 = (TextView) convertView
                            .findViewById(R.id.textView20);
                    component.gongsi2 = (TextView) convertView
                            .findViewById(R.id.textView22);
                    component.stateTask = (TextView) convertView
                            .findViewById(R.id.state);
                    component.didian2 = (TextView) convertView
                            .findViewById(R.id.textView24);
                    component.lianxiren2 = (TextView) convertView
                            .findViewById(R.id.textView26);
                    convertView.setTag(component);

                    // Captions are numbered by position, so the first task row (position 1) reads
                    // 1 before the pickup and delivery captions; the header at 0 never gets one.
                    component.pick_text.setText(position + " 提货信息");
                    component.take_text.setText(position + " 送货信息");
                    component.stateTask.setText((String) data.get(position).get(
                            "stateTask"));
                    component.renwuID.setText((String) data.get(position).get(
                            "renwuID"));
                    component.zongheID.setText((String) data.get(position).get(
                            "zongheID"));
                    component.jianshu.setText((String) data.get(position).get(
                            "jianshu"));
                    component.shijian.setText((String) data.get(position).get(
                            "shijian"));
                    component.gongsi.setText((String) data.get(position).get(
                            "gongsi"));
                    // TextUtils.isEmpty treats a missing or empty didian_change as absent, so
                    // didian is shown under the layout's own label; otherwise the handover point
                    // is shown, and its label is replaced and coloured red.
                    if (!TextUtils.isEmpty((String) data.get(position).get("didian_change"))) {
                        component.didian.setText((String) data.get(position).get(
                                "didian_change"));
                        component.didian_name.setText("换车交接点：");
                        component.didian_name.setTextColor(Color.RED);

                    } else {
                        component.didian.setText((String) data.get(position).get(
                                "didian"));
                    }
                    component.lianxiren.setText((String) data.get(position).
                            get("lianxiren"));

                    component.jianshu2.setText((String) data.get(position).get(
                            "jianshu2"));
                    component.shijian2.setText((String) data.get(position).get(
                            "shijian2"));
                    component.gongsi2.setText((String) data.get(position).get(
                            "gongsi2"));
                    component.didian2.setText((String) data.get(position).get(
                            "didian2"));
                    component.lianxiren2.setText((String) data.get(position)
                            .get("lianxiren2"));
                }
            }
        } else {
            // A recycled view already holds this position's text, since types are per position, so
            // nothing is set again here.
            component = (Component) convertView.getTag();
        }
        return convertView;
    }

    // 点击事件回调接口
    public interface Callback {
        /**
         * Receives the clicked view; its Integer tag is the row position.
         */
        void click(View v);
    }

    /**
     * Casts the view's tag to Integer, so it suits only views tagged with a position, as userTel
     * and doButton are here.
     */
    public abstract static class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

        public abstract void myOnClick(int position, View v);
    }

    /**
     * Same behaviour as MyClickListener under another name.
     */
    public abstract static class MyChoice implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

        public abstract void myOnClick(int position, View v);
    }

    /**
     * Holder kept in each row's tag; only the fields that match the inflated layout are filled,
     * and the rest stay null.
     */
    public final class Component {
        public ImageView image;
        public Button view;
        public Button doButton;
        public TextView renwuID;
        public TextView zongheID;
        public TextView jianshu;
        public TextView shijian;
        public TextView gongsi;
        public TextView didian_name;
        public TextView didian;
        public TextView lianxiren;
        public TextView jianshu2;
        public TextView shijian2;
        public TextView gongsi2;
        public TextView didian2;
        public TextView lianxiren2;
        public TextView dispatcher;
        public TextView orderID;
        public TextView state;
        public TextView stateTask;
        public TextView userName;
        public TextView userTel;
        public TextView time;
        public TextView pick_text;
        public TextView take_text;


    }

    /**
     * Forwards each click unchanged to the constructor's callback; the view's tag tells which row
     * was clicked.
     */
    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }


}
