package com.renvozo.boxxcam.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.boxxcam.album.R;

/**
 * Title bar of the album screens: a left button (back, with an optional title) and a right button
 * (cancel). The buttons carry the ids ID_LEFT and ID_RIGHT, so one click listener can tell them
 * apart.
 */
public class TopBarView extends RelativeLayout {
    /**
     * These are fixed ids for the two buttons, so a shared click listener can compare them against
     * v.getId().
     */
    public static final int ID_LEFT = R.id.album_top_bar_left;
    public static final int ID_RIGHT = R.id.album_top_bar_right;

    private TextView leftView;
    private TextView rightView;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout's views become children of this view, so the lookups below only work after
        // inflating.
        inflate(context, R.layout.album_top_bar, this);
        leftView = (TextView) findViewById(ID_LEFT);
        rightView = (TextView) findViewById(ID_RIGHT);
    }

    public void setLeftText(String text) {
        leftView.setText(text);
    }

    public void setOnLeftClickListener(View.OnClickListener listener) {
        leftView.setOnClickListener(listener);
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }
}
