package com.renvozo.webview.mtscript;

import com.renvozo.webview.callback.WebViewBridge;

class MTCommandSharePageInfoScript$1$1 implements WebViewBridge.BridgeResultCallback {

    final MTCommandSharePageInfoScript$1 outer;

    MTCommandSharePageInfoScript$1$1(MTCommandSharePageInfoScript$1 outer) {
        this.outer = outer;
    }
}
