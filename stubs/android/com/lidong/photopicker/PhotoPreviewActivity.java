// Stand-in for the photo picker library's preview screen: one picture at a time, delete, return the rest.
package com.lidong.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotoPreviewActivity extends Activity {
    public static final String EXTRA_PHOTOS = "extra_photos";
    public static final String EXTRA_CURRENT_ITEM = "extra_current_item";
    public static final String EXTRA_RESULT = "preview_result";

    private ArrayList<String> paths = new ArrayList<>();
    private int current;
    private TextView indexText;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoPickerActivity.addFiles(getIntent().getStringArrayListExtra(EXTRA_PHOTOS), paths);
        current = getIntent().getIntExtra(EXTRA_CURRENT_ITEM, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        indexText = new TextView(this);
        indexText.setGravity(Gravity.CENTER);
        root.addView(indexText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addButton(bar, "上一张", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current > 0) {
                    current--;
                    show();
                }
            }
        });
        addButton(bar, "删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paths.remove(current);
                if (paths.isEmpty()) {
                    done();
                    return;
                }
                if (current >= paths.size()) {
                    current = paths.size() - 1;
                }
                show();
            }
        });
        addButton(bar, "下一张", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current < paths.size() - 1) {
                    current++;
                    show();
                }
            }
        });
        addButton(bar, "完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        setContentView(root);
        show();
    }

    private void addButton(LinearLayout bar, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void show() {
        indexText.setText((current + 1) + "/" + paths.size());
        Glide.with(this).load(paths.get(current)).fitCenter().into(image);
    }

    private void done() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(paths));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        done();
    }
}
