package com.renvozo.webview.mtscript;

import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.utils.UnProguard;

/**
 * <p>
 * CommonWebView向微信小程序传递参数
 */
public class MTCommandMiniProgramScript extends MTCommandScript {

    MiniProgramOpener miniProgramListener;

    protected MTCommandMiniProgramScript() {
        super(null, null, null);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new MTCommandMiniProgramScript$1(this, Model.class));
        return true;
    }

    public static class Model implements UnProguard {
        public String username;
        public String id;
        public String path;
        public int type;
    }
}
