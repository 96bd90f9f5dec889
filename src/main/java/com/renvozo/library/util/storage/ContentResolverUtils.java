/*
 * Forwards a content query: both methods pass the uri, projection, selection, arguments and sort
 * order unchanged to ContentResolver.query and return its cursor, which may be null and which the
 * caller must close.
 */
package com.renvozo.library.util.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;

/**
 * 描述： ContentResolver 查询的被织入调用体，由 ContentResolverQueryAction / ContentResolverAltQueryAction 执行
 */
public class ContentResolverUtils {

    static final Cursor query(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Same forwarding as query, kept as a second entry point with identical behaviour.
     */
    static final Cursor queryAlt(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, JoinPoint joinPoint) {
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
