/*
 * Shows a two-button confirm dialog built with CommonAlertDialog and reports the user's choice
 * through a ConfirmCallback; also offers a null-safe dismiss.
 */
package com.renvozo.boxxcam.utils;

import android.app.Activity;
import android.app.Dialog;

import com.renvozo.boxxcam.widget.view.CommonAlertDialog;

public class DialogUtil {

    public static void showConfirmDialog(Activity activity, String title, String confirm, String cancel, String des, final ConfirmCallback callback) {

        // Showing a dialog for a finishing or destroyed activity fails, so the call does nothing
        // in those states.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(des);
        builder.setNegativeButton(cancel, new CommonAlertDialog.OnButtonClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        // Each button dismisses first and then calls back, so the callback sees
                        // the dialog already closed; with a null callback the button only closes
                        // it.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        builder.setPositiveButton(confirm, new CommonAlertDialog.OnButtonClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                });
        final CommonAlertDialog confirmDialog = builder.create();
        // The back key may close the dialog, but touches outside it do not; no cancel listener is
        // set here.
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(false);

        confirmDialog.show();
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Both hooks have empty bodies, so a caller overrides only the outcome it cares about.
     */
    public abstract static class ConfirmCallback{

        public void onConfirm(){

        }

        public void onCancel(){

        }
    }
}
