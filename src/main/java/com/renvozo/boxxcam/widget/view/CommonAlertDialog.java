/*
 * Builds a platform AlertDialog with a title, a message and up to two buttons. The Builder
 * collects the values, and create() applies them to a new dialog. Each button click is forwarded
 * to an OnButtonClickListener together with that same dialog.
 */
package com.renvozo.boxxcam.widget.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * 通用提示对话框：标题、内容与两个按钮
 */
public class CommonAlertDialog extends AlertDialog {

    /**
     * The constructor is protected, so code outside this package and its subclasses gets dialogs
     * only through Builder.create().
     */
    protected CommonAlertDialog(Activity activity) {
        super(activity);
    }

    /**
     * Called with the dialog whose button was clicked.
     */
    public interface OnButtonClickListener {
        /**
         * The listener receives the CommonAlertDialog itself rather than the DialogInterface that
         * the platform passes.
         */
        void onClick(Dialog dialog);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String message;
        private String negativeText;
        private OnButtonClickListener negativeListener;
        private String positiveText;
        private OnButtonClickListener positiveListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Null text leaves this button out in create(). A null listener keeps the button, but its
         * click then calls nothing here.
         */
        public Builder setNegativeButton(String text, OnButtonClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, OnButtonClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Every call makes a new dialog from the Builder's current values, so one Builder can make
         * several dialogs. The title and message are set even when they are null.
         */
        public CommonAlertDialog create() {
            final CommonAlertDialog dialog = new CommonAlertDialog(activity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, clickOf(dialog, negativeListener));
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, clickOf(dialog, positiveListener));
            }
            return dialog;
        }

        /**
         * Wraps the listener so that it receives the typed dialog. The null check runs at click
         * time. The which argument is ignored because each button gets its own wrapper.
         */
        private static DialogInterface.OnClickListener clickOf(final CommonAlertDialog dialog, final OnButtonClickListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (listener != null) {
                        listener.onClick(dialog);
                    }
                }
            };
        }
    }
}
