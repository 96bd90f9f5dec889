// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): one post: text,
// image and video.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public VideoSourceObject videoSourceObject;
}
