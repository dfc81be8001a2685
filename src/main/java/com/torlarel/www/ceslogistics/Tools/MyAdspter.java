package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.R;

import java.util.List;
import java.util.Map;

/**
 * List adapter for the point ordering rows. Each map holds "orderID", "seqindex", "time" and
 * "dispatcher" (the address) as Strings. type 10 labels the address as a pickup, 20 as a delivery.
 */
public class MyAdspter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<Map<String, Object>> data;
    private int type;

    // The callers pass a listener, but no row view takes clicks, so a long press reaches the list
    // and starts a drag.
    public MyAdspter(Context context, List<Map<String, Object>> data, MyClickListener listener, int type) {
        this.data = data;
        this.type = type;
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        Component component;
        if (convertView == null) {
            component = new Component();
            convertView = layoutInflater.inflate(R.layout.point_item, null);
            component.orderID = (TextView) convertView.findViewById(R.id.point_item_orderid);
            component.seqindex = (TextView) convertView.findViewById(R.id.point_item_seqindex);
            component.time = (TextView) convertView.findViewById(R.id.point_item_time);
            component.dispatcher = (TextView) convertView.findViewById(R.id.point_item_dispatcher);
            convertView.setTag(component);
        } else {
            component = (Component) convertView.getTag();
        }
        // Rows move when they are dragged, so every call binds the text again.
        Map<String, Object> item = data.get(position);
        component.orderID.setText((String) item.get("orderID"));
        component.seqindex.setText((String) item.get("seqindex"));
        component.time.setText((String) item.get("time"));
        component.dispatcher.setText((type == 20 ? "送货地址：" : "提货地址：") + item.get("dispatcher"));
        return convertView;
    }

    /**
     * Unboxes the view's tag, so it must be used only on views tagged with an Integer position.
     */
    public abstract static class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

        public abstract void myOnClick(int position, View v);
    }

    public final class Component {
        public TextView orderID;
        public TextView seqindex;
        public TextView time;
        public TextView dispatcher;
    }
}
