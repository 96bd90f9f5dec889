// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): the text of a
// post.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
