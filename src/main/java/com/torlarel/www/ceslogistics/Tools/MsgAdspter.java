/*
 * Binds each map in the list to a msg_item row, reusing rows through the Component holder kept in
 * the view's tag, so findViewById runs once per inflated row. The list is held by reference, so
 * the caller edits it and calls notifyDataSetChanged to refresh.
 */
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
 * List adapter for the stored push messages. Each map holds "title", "content" and "time" as
 * Strings.
 */
public class MsgAdspter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Held, not copied; getCount and getView read it on every call.
     */
    private List<Map<String, Object>> data;

    public MsgAdspter(Context context, List<Map<String, Object>> data) {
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
        // The id is the position, so ids shift when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Component component;
        if (convertView == null) {
            component = new Component();
            // Inflated with no parent, so the layout params on the XML root are not applied.
            convertView = layoutInflater.inflate(R.layout.msg_item, null);
            component.title = (TextView) convertView.findViewById(R.id.msg_item_title);
            component.content = (TextView) convertView.findViewById(R.id.msg_item_content);
            component.time = (TextView) convertView.findViewById(R.id.msg_item_time);
            convertView.setTag(component);
        } else {
            component = (Component) convertView.getTag();
        }
        Map<String, Object> item = data.get(position);
        // A missing key gives null; a value that isn't a String throws ClassCastException.
        component.title.setText((String) item.get("title"));
        component.content.setText((String) item.get("content"));
        component.time.setText((String) item.get("time"));
        return convertView;
    }

    public final class Component {
        public TextView title;
        public TextView content;
        public TextView time;
    }
}
