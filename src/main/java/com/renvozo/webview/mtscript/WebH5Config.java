/*
 * Read-only H5 settings with a name, a version and extra key-value params; buildInitScript appends
 * those extra params to the init event.
 */
package com.renvozo.webview.mtscript;

import java.util.HashMap;

/**
 * H5通用的配置类
 */
public class WebH5Config {
    private String name;
    private String version;
    private HashMap<String, String> extraParams;// 额外参数Map Key和value

    public String getName() {
        return name;
    }
    public String getVersion() {
        return version;
    }
    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }
}
