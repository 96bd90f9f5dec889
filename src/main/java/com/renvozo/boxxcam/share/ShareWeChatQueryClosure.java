/*
 * Holds the arguments of a ContentResolver query so around advice can run it later: the
 * constructor stores the state array, and run unpacks it and calls ShareWeChat.queryVideoCursor.
 */
package com.renvozo.boxxcam.share;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ShareWeChatQueryClosure extends AroundClosure {
    public ShareWeChatQueryClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Reads the captured state, not the args parameter; the casts assume the seven-slot order
        // built in ShareWeChat.findVideoUri.
        Object[] state = this.state;
        ContentResolver contentResolver = (ContentResolver) state[0];
        Uri uri = (Uri) state[1];
        String[] projection = (String[]) state[2];
        String selection = (String) state[3];
        String[] selectionArgs = (String[]) state[4];
        String sortOrder = (String) state[5];
        JoinPoint joinPoint = (JoinPoint) state[6];

        return ShareWeChat.queryVideoCursor(
                contentResolver,
                uri,
                projection,
                selection,
                selectionArgs,
                sortOrder,
                joinPoint
        );
    }
}
