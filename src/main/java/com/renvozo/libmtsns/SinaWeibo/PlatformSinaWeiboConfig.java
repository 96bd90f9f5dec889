/*
 * Adds the Weibo redirect URL and scope to the platform config. PlatformWeiboSSOShare reads both,
 * together with the app key, to build the SDK's AuthInfo.
 */
package com.renvozo.libmtsns.SinaWeibo;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

/**
 * Weibo settings; AppKey is the (encrypted) Weibo app key.
 */
public class PlatformSinaWeiboConfig extends PlatformConfig {

    private String RedirectUrl;
    private String Scope;

    public String getRedirectUrl() {
        return RedirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        RedirectUrl = redirectUrl;
    }

    public String getScope() {
        return Scope;
    }

    public void setScope(String scope) {
        Scope = scope;
    }
}
