package com.torlarel.www.ceslogistics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place after a long press. The list does not move
 * the rows itself: each time the finger enters another row it reports onChange(from, to), and the
 * listener reorders its data and refreshes the adapter.
 */
public class CanDragListView extends ListView {
    private OnChanageListener onChanageListener;
    /**
     * Position of the row being dragged, or INVALID_POSITION when no drag is going on.
     */
    private int dragPosition = INVALID_POSITION;

    public CanDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                return true;
            }
        });
    }

    public void setOnChangeListener(OnChanageListener onChanageListener) {
        this.onChanageListener = onChanageListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition != INVALID_POSITION) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position != INVALID_POSITION && position != dragPosition) {
                        if (onChanageListener != null) {
                            onChanageListener.onChange(dragPosition, position);
                        }
                        dragPosition = position;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragPosition = INVALID_POSITION;
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public interface OnChanageListener {
        /**
         * The row at from was dragged to to.
         */
        void onChange(int from, int to);
    }
}
