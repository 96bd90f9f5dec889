package com.renvozo.boxxcam.bean;

/**
 * 升级配置数据（拉取数据中的 updatedata）
 */
public class UpdateBean {
    private int id;
    private String title;
    private String content;
    private String url;
    private int version;
    /**
     * The default is -1, not 0, so a value never set differs from type 0.
     */
    public int updatetype = -1;
    /**
     * Same as updatetype: -1 until set.
     */
    private int channeltype = -1;
    private String channelopen;
    private String channelforbidden;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public int getChanneltype() {
        return channeltype;
    }

    public String getChannelopen() {
        return channelopen;
    }

    public String getChannelforbidden() {
        return channelforbidden;
    }
}
