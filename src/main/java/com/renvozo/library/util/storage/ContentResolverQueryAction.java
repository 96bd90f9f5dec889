/*
 * Wraps a ContentResolver query call as an AspectJ around closure, forwarding the captured values
 * to ContentResolverUtils.query when advice proceeds.
 */
package com.renvozo.library.util.storage;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * 描述： AspectJ around 闭包，执行被织入的 ContentResolver 查询调用
 */
public class ContentResolverQueryAction extends AroundClosure {
    public ContentResolverQueryAction(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Reads only the state captured at construction, and the args parameter is ignored. The
        // seven slots must follow this order and these types, or the casts throw.
        return ContentResolverUtils.query((ContentResolver) state[0], (Uri) state[1], (String[]) state[2], (String) state[3], (String[]) state[4], (String) state[5], (JoinPoint) state[6]);
    }
}
