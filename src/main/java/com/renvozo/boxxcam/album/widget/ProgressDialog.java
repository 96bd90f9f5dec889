/*
 * Dialog that shows an inflated progress layout with an optional message, built through the nested
 * Builder. The Builder collects the cancel, outside-touch and message settings. create picks the
 * dialog style from dimBackground, inflates album_dialog_progress, fills or hides its title view,
 * and keeps the imgv_dialog view on the new dialog. show and dismiss forward to the base class
 * only when the current showing state calls for it, so repeated calls do nothing extra.
 */
package com.renvozo.boxxcam.album.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renvozo.boxxcam.album.R;
import com.renvozo.library.util.app.ColorUtils;

public class ProgressDialog extends Dialog {
    /**
     * The imgv_dialog view from the inflated layout; Builder.create assigns it, and it stays null
     * on a dialog made directly with the constructor.
     */
    private View imageView;

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * This is a helper class to build a ProgressDialog
     */
    public static class Builder {
        private Context context;
        /**
         * Null until setMessage runs; a null or empty message makes create hide the title view
         * instead of showing blank text.
         */
        private String message;
        private boolean cancelable = true;
        /**
         * Starts true and decides three things in create: the dialog style, whether the layout
         * background is made transparent, and whether the message gets the album_setting_text_on
         * color.
         */
        private boolean dimBackground = true;
        private boolean canceledOnTouchOutside;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from a string resource
         */
        public Builder setMessage(int message) {
            this.message = (String)context.getText(message);
            return this;
        }

        /**
         * Sets whether this dialog is canceled when touched outside the window's
         * bounds.
         */
        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public ProgressDialog create() {

            // A dimmed background uses AlbumUpdateDialog; without dimming, AlbumNoDimDialog is
            // used.
            int styleResId;
            if (dimBackground) {
                styleResId = R.style.AlbumUpdateDialog;
            } else {
                styleResId = R.style.AlbumNoDimDialog;
            }
            // instantiate the progressDialog
            ProgressDialog progressDialog = new ProgressDialog(context, styleResId);
            progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            progressDialog.setCancelable(cancelable);
            // set the progressDialog content view
            View layout = View.inflate(context, R.layout.album_dialog_progress, null);
            // Without dimming, the layout background is made transparent, and further down the
            // message text is recolored so it stays readable on that background.
            if (!dimBackground)
                layout.setBackgroundResource(android.R.color.transparent);
            // set the message
            if (!TextUtils.isEmpty(message)) {
                TextView txtMessage = ((TextView)layout.findViewById(R.id.title));
                txtMessage.setText(message);
                if (!dimBackground)
                    txtMessage.setTextColor(ColorUtils.getColor(R.color.album_setting_text_on));
            } else {
                layout.findViewById(R.id.title).setVisibility(View.GONE);
            }

            // Must run after inflation and before returning, so the dialog holds the image view
            // from this same layout.
            progressDialog.imageView = layout.findViewById(R.id.imgv_dialog);
            progressDialog.setContentView(layout);
            return progressDialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

    }

    @Override
    public void dismiss() {
        // Skips super.dismiss when the dialog is not showing, so dismissing twice, or before show,
        // does nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        // Skips super.show when the dialog is already showing, so a second show call has no
        // effect.
        if (!isShowing()) {
            super.show();
        }
    }
    
    
}
