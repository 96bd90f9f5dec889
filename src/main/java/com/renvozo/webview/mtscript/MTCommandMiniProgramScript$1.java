package com.renvozo.webview.mtscript;

import com.renvozo.webview.callback.MiniProgramOpener;
import com.renvozo.webview.utils.WebUtils;

class MTCommandMiniProgramScript$1 extends MTCommandScript.ParamModelCallback<MTCommandMiniProgramScript.Model> {

    final MTCommandMiniProgramScript script;

    MTCommandMiniProgramScript$1(MTCommandMiniProgramScript script, Class modelClass) {
        script.super(modelClass);
        this.script = script;
    }

    @Override
    protected void onModelReady(MTCommandMiniProgramScript.Model model) {
        MiniProgramOpener listener;
        if (script.miniProgramListener != null) {
            listener = script.miniProgramListener;
        } else {
            listener = script.getCommandScriptHandler();
        }

        if (model != null && listener != null) {
            listener.openWeChatMiniProgram(script.getActivity(), script.getWebView(), model);
        } else {
            //不阻断后续流程
            WebUtils.logError("CommonWebView", "model or scriptListener == null when we received mini program script!");
        }
    }
}
