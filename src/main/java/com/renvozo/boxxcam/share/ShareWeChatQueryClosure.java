package com.renvozo.boxxcam.share;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around closure that replays the ContentResolver query with the arguments captured in its state
 * array.
 */
public class ShareWeChatQueryClosure extends AroundClosure {
    public ShareWeChatQueryClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] paramArrayOfObject) {
        // Indexes 0 to 6 must match the order findVideoUri builds closureState in. Changing one
        // side without the other causes a ClassCastException or a wrong argument.
        Object[] state = this.state;
        Object arg0 = state[0];
        ContentResolver contentResolver = (ContentResolver) arg0;
        Object arg1 = state[1];
        Uri uri = (Uri) arg1;
        Object arg2 = (Object[]) state[2];
        String[] projection = (String[]) arg2;
        Object arg3 = state[3];
        String selection = (String) arg3;
        Object arg4 = (Object[]) state[4];
        String[] selectionArgs = (String[]) arg4;
        Object arg5 = state[5];
        String sortOrder = (String) arg5;
        Object arg6 = state[6];
        JoinPoint joinPoint = (JoinPoint) arg6;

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
