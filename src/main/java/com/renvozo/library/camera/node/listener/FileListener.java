/*
 * Notified with the non-null path of a file when it is saved or deleted.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.listener.BaseListener;

public interface FileListener extends BaseListener {
    void onFileSaved(@NonNull String path);

    void onFileDeleted(@NonNull String path);
}
