package com.renvozo.webview.mtscript;

import android.app.Activity;

class MTCommandSharePageInfoScript$1 extends MTCommandScript.ParamModelCallback<MTCommandSharePageInfoScript.Model> {

    final MTCommandSharePageInfoScript script;

    MTCommandSharePageInfoScript$1(MTCommandSharePageInfoScript script, Class modelClass) {
        script.super(modelClass);
        this.script = script;
    }

    @Override
    protected void onModelReady(MTCommandSharePageInfoScript.Model model) {
        Activity activity = script.getActivity();
        if (script.commandListener != null && activity != null) {
            script.commandListener.shareContent(activity, model.title, model.image, model.description, model.link,
                    new MTCommandSharePageInfoScript$1$1(this));
        }
    }
}
