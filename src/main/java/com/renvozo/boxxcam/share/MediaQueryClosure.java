/*
 * Wraps a pending ContentResolver query as an AspectJ around-closure. Its state array carries the
 * resolver, the query arguments and the join point, and run unpacks them and performs the query
 * through ShareQQ.queryVideoCursor.
 */
package com.renvozo.boxxcam.share;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MediaQueryClosure extends AroundClosure {

    public MediaQueryClosure(Object[] objs) {
        super(objs);
    }

    // 闭包执行的逻辑
    @Override
    public Object run(Object[] args) {
        // Slots 0 to 5 must hold the resolver, Uri, projection, selection, selection args and sort
        // order, in that order, and slot 6 the JoinPoint; any other layout makes these casts throw
        // ClassCastException.
        Object[] state = (Object[]) this.state;
        Object arg0 = state[0];
        Object arg1 = state[1];
        Object arg2 = state[2];
        Object arg3 = state[3];
        Object arg4 = state[4];
        Object arg5 = state[5];
        JoinPoint e = (JoinPoint) state[6];
        return ShareQQ.queryVideoCursor((ContentResolver) arg0, (Uri) arg1, (String[]) arg2, (String) arg3, (String[]) arg4, (String) arg5, e);
    }
}
