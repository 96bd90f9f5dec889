/*
 * Forwards change callbacks to a replaceable target, so the recipient of a FileHelper's single
 * watch listener can be swapped or cleared; with a null target the event is dropped.
 */
package com.renvozo.library.analytics.sdk.file;

public class ListenerDelegate implements FileHelper.ChangeListener {
    private FileHelper.ChangeListener listener;

    public void setListener(FileHelper.ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFileChanged(FileHelper file) {
        FileHelper.ChangeListener l = this.listener;
        if (l != null) l.onFileChanged(file);
    }
}
