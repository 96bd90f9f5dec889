/*
 * Passes the parsed mini-program parameters, together with the current activity and view, to a
 * MiniProgramOpener. An opener set in miniProgramListener takes precedence over the one from
 * getCommandScriptHandler. With no model or no opener, the command is only logged.
 */
package com.renvozo.webview.mtscript;

import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebUtils;

/**
 * <p>
 * CommonWebView向微信小程序传递参数
 */
public class MTCommandMiniProgramScript extends MTCommandScript {

    /**
     * Package-private. When it is null, the handler from getCommandScriptHandler is used instead.
     */
    MiniProgramOpener miniProgramListener;

    /**
     * Protected and passes null for activity, view and uri, so instances are created only from
     * this package or from subclasses.
     */
    protected MTCommandMiniProgramScript() {
        super(null, null, null);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new ParamModelCallback<Model>(Model.class) {
            @Override
            protected void onModelReady(Model model) {
                MiniProgramOpener listener;
                if (miniProgramListener != null) {
                    listener = miniProgramListener;
                } else {
                    listener = getCommandScriptHandler();
                }

                if (model != null && listener != null) {
                    listener.openWeChatMiniProgram(getActivity(), getWebView(), model);
                } else {
                    //不阻断后续流程
                    WebUtils.logError("CommonWebView", "model or scriptListener == null when we received mini program script!");
                }
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String username;
        public String id;
        public String path;
        public int type;
    }
}
