package com.renvozo.boxxcam.widget.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The result page's save button: a clickable text with its icon as a compound drawable.
 */
public class CheckButton extends AppCompatTextView {

    public CheckButton(Context context) {
        this(context, null);
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is set after the superclass reads the attributes, so the button is clickable
        // whatever the layout says.
        setClickable(true);
    }
}
