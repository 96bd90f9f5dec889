package com.renvozo.libmtsns.Tencent;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

/**
 * QQ settings; AppKey is the (encrypted) QQ app id.
 */
public class PlatformTencentConfig extends PlatformConfig {
}
