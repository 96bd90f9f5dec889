// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): the result of
// a post.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {

    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
