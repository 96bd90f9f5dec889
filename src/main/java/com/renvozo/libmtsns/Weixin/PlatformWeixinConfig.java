package com.renvozo.libmtsns.Weixin;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

/**
 * WeChat settings; AppKey is the (encrypted) WeChat app id.
 */
public class PlatformWeixinConfig extends PlatformConfig {
}
