/*
 * AspectJ around-closure that replays an intercepted image query by passing its seven saved
 * arguments to MediaStoreHelper.queryImageContent.
 */
package com.renvozo.boxxcam.album.provider;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImageQueryClosure extends AroundClosure {
    public ImageQueryClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // run ignores its args parameter and reads the array given to the constructor; the casts
        // require the order ContentResolver, Uri, String[], String, String[], String, JoinPoint,
        // and any other order fails with ClassCastException.
        Object[] state = this.state;
        return MediaStoreHelper.queryImageContent((ContentResolver) state[0], (Uri) state[1], (String[]) state[2],
                (String) state[3], (String[]) state[4], (String) state[5], (JoinPoint) state[6]);
    }
}
