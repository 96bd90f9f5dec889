/*
 * Wraps a ContentResolver query call as an AspectJ around closure, so advice that proceeds ends up
 * in ContentResolverUtils.queryAlt with the values captured when the closure was built.
 */
package com.renvozo.library.util.storage;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * 描述： AspectJ around 闭包，执行另一处被织入的 ContentResolver 查询调用
 */
public class ContentResolverAltQueryAction extends AroundClosure {
    public ContentResolverAltQueryAction(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // The state array must hold exactly seven values in this order: the resolver, the Uri, a
        // String array, a String, a String array, a String and the JoinPoint. A different layout
        // fails here with ClassCastException, and the args passed to run are not read.
        return ContentResolverUtils.queryAlt((ContentResolver) state[0], (Uri) state[1], (String[]) state[2], (String) state[3], (String[]) state[4], (String) state[5], (JoinPoint) state[6]);
    }
}
