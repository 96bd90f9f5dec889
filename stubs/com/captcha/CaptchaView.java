package com.captcha;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the captcha/code input view library (com.captcha.CaptchaView), which no registry
 * serves: a row of one-character cells. Typing fills the cells left to right; the listener hears
 * each change and the whole code once every cell is filled.
 */
public class CaptchaView extends LinearLayout {

    private int divideWidth;
    private int number;
    private int inputType;
    private String digits;
    private OnInputCompleteListener listener;

    public CaptchaView(Context context) {
        this(context, null);
    }

    public CaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The gap between two cells, in pixels.
     */
    public void setDivideWidth(int divideWidth) {
        this.divideWidth = divideWidth;
        buildCells();
    }

    /**
     * The number of cells.
     */
    public void setNumber(int number) {
        this.number = number;
        buildCells();
    }

    /**
     * The cells' input type and the characters they accept (all when empty).
     */
    public void setInputType(int inputType, String digits) {
        this.inputType = inputType;
        this.digits = digits;
        buildCells();
    }

    public void setOnInputCompleteListener(OnInputCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * The characters entered so far, cell by cell.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            text.append(((EditText) getChildAt(i)).getText());
        }
        return text.toString();
    }

    private void buildCells() {
        removeAllViews();
        for (int i = 0; i < number; i++) {
            final EditText cell = new EditText(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            if (inputType != 0) {
                cell.setInputType(inputType);
            }
            if (digits != null && !digits.isEmpty()) {
                cell.setKeyListener(DigitsKeyListener.getInstance(digits));
            }
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) {
                lp.leftMargin = divideWidth;
            }
            final int index = i;
            cell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onCellChanged(index, s.length() > 0);
                }
            });
            addView(cell, lp);
        }
    }

    private void onCellChanged(int index, boolean filled) {
        if (filled && index + 1 < getChildCount()) {
            getChildAt(index + 1).requestFocus();
        }
        String text = getText();
        if (listener != null) {
            listener.onInputChanged(text);
            if (text.length() == getChildCount()) {
                listener.onInputComplete(text);
            }
        }
    }

    /**
     * Input events of a CaptchaView.
     */
    public interface OnInputCompleteListener {

        void onInputComplete(String text);

        void onInputChanged(String text);
    }
}
