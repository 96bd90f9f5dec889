// Stand-in for the QQ open SDK (com.tencent.connect, not served by a Maven registry): the request
// codes its share screens answer with.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
}
