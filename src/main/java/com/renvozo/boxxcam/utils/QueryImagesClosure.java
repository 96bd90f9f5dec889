/*
 * Around closure that carries the arguments of one MediaStore image query and runs that query when
 * MethodAspect calls run.
 */
package com.renvozo.boxxcam.utils;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// 切面闭包：执行 ContentResolver.query 调用
public class QueryImagesClosure extends AroundClosure {

    public QueryImagesClosure(Object[] values) {
        super(values);
    }

    @Override
    public Object run(Object[] args) {
        // The state array is MediaStoreUtil's paramsArrays: resolver, URI, columns, selection,
        // selection arguments, sort order and join point at indices 0 to 6; the args parameter is
        // ignored.
        Object[] state = (Object[]) this.state;
        return MediaStoreUtil.queryImages((ContentResolver) state[0], (Uri) state[1], (String[]) state[2], (String) state[3], (String[]) state[4],
                (String) state[5], (JoinPoint) state[6]);
    }
}
