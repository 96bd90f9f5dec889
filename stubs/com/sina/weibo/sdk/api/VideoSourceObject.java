// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a Maven registry): the video of a
// post.
package com.sina.weibo.sdk.api;

import android.net.Uri;

public class VideoSourceObject {
    public Uri videoPath;
}
