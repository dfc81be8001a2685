// Stand-in for the AMap navigation SDK's AMapNaviView: draws no map; a line of text tells the route state
// and an exit button tells its AMapNaviViewListener onNaviCancel.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AMapNaviView extends FrameLayout {

    private TextView stateText;
    private Button exitButton;
    private AMapNavi navi;
    private AMapNaviViewListener viewListener;

    private AMapNaviListener naviListener = new AMapNaviListener() {
        @Override
        public void onCalculateRouteSuccess() {
            stateText.setText("路线已规划，终点 " + endText());
        }

        @Override
        public void onCalculateRouteFailure(int errorInfo) {
            stateText.setText("路线规划失败：" + errorInfo);
        }

        @Override
        public void onStartNavi(int type) {
            stateText.setText("导航中，终点 " + endText());
        }
    };

    public AMapNaviView(Context context) {
        super(context);
        addViews();
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addViews();
    }

    private void addViews() {
        stateText = new TextView(getContext());
        stateText.setText("未规划路线");
        addView(stateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        exitButton = new Button(getContext());
        exitButton.setText("退出导航");
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewListener != null) {
                    viewListener.onNaviCancel();
                }
            }
        });
        addView(exitButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private String endText() {
        if (navi.end == null) {
            return "";
        }
        return navi.end.getLatitude() + "," + navi.end.getLongitude();
    }

    /**
     * This stub ignores savedInstanceState and only joins the shared AMapNavi's listeners. So
     * onCreate must run before a route result is delivered, or the text line never hears of it.
     */
    public void onCreate(Bundle savedInstanceState) {
        navi = AMapNavi.getInstance(getContext());
        navi.addAMapNaviListener(naviListener);
    }

    public void onDestroy() {
        navi.removeAMapNaviListener(naviListener);
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        viewListener = listener;
    }
}
