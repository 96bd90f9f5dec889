/*
 * Offers the image or video to any app through the system share chooser. share and shareDirect
 * both build one ACTION_SEND intent that carries the file as a stream. A non-empty video path
 * takes priority over the image path.
 */
package com.renvozo.boxxcam.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.renvozo.boxxcam.R;

import java.io.File;

public class ShareMore extends ShareTarget {

    private void shareViaChooser(FragmentActivity activity, ShareManager.ShareParams params) {
        // Does nothing when the activity is null, finishing or destroyed, because the chooser is
        // started from it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        boolean isVideo = !TextUtils.isEmpty(params.getVideoPath());

        File fileWithinMyDir;
        if (isVideo) {
            fileWithinMyDir = new File(params.getVideoPath());
        } else {
            fileWithinMyDir = new File(params.getImagePath());
        }

        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= 24) {
            intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", fileWithinMyDir);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
        } else {
            intentShareFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));
        }
        intentShareFile.setType(isVideo ? "video/*" : "image/*");

        activity.startActivity(Intent.createChooser(intentShareFile, activity.getString(R.string.share_more)));
    }

    @Override
    public void share(FragmentActivity activity, ShareManager.ShareParams params) {
        shareViaChooser(activity, params);
    }

    @Override
    public void shareDirect(FragmentActivity activity, ShareManager.ShareParams params) {
        shareViaChooser(activity, params);
    }
}
