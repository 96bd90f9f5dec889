/*
 * Plain holder for the fields of a pulled record: id, title and subtitle, version and OS
 * constraints, device and button arrays, a URL, content, an app name and channel rules. Apart from
 * two -1 defaults it holds no logic. Every field is read and written through its accessor, and
 * toString lists most of them.
 */
package com.renvozo.boxxcam.bean;

import java.util.Arrays;

public class PullBean extends BasePullBean {
    private int id;
    private String title; // 标题
    private String subtitle; // 副标题
    private int vertype;
    private int version;
    private int ostype;
    private String osversion;
    private int devicetype;
    private String[] device;
    private String[] button;
    private String url;
    private String content;
    private int open_type;
    private String appname;
    /**
     * updatetype and channeltype start at -1 rather than 0, so a value that was never set reads
     * back as -1.
     */
    private int updatetype = -1;
    private int channeltype = -1;
    private String channelopen;
    private String channelforbidden;

    public String getAppname() {
        return appname;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this bean.
     */
    public String[] getButton() {
        return button;
    }

    public String getChannelforbidden() {
        return channelforbidden;
    }

    public String getChannelopen() {
        return channelopen;
    }

    public int getChanneltype() {
        return channeltype;
    }

    public String getContent() {
        return content;
    }

    /**
     * Like getButton, this returns the field's own array rather than a copy.
     */
    public String[] getDevice() {
        return device;
    }

    public int getDevicetype() {
        return devicetype;
    }

    public int getId() {
        return id;
    }

    public int getOpen_type() {
        return open_type;
    }

    public int getOstype() {
        return ostype;
    }

    public String getOsversion() {
        return osversion;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getUpdatetype() {
        return updatetype;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public int getVertype() {
        return vertype;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    /**
     * Stores the given array itself, not a copy, so later edits by the caller show through
     * getButton.
     */
    public void setButtons(String[] button) {
        this.button = button;
    }

    public void setChannelforbidden(String channelforbidden) {
        this.channelforbidden = channelforbidden;
    }

    public void setChannelopen(String channelopen) {
        this.channelopen = channelopen;
    }

    public void setChanneltype(int channeltype) {
        this.channeltype = channeltype;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Stores the caller's array itself, in the same way setButtons does.
     */
    public void setDevice(String[] device) {
        this.device = device;
    }

    public void setDevicetype(int devicetype) {
        this.devicetype = devicetype;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOpen_type(int open_type) {
        this.open_type = open_type;
    }

    public void setOstype(int ostype) {
        this.ostype = ostype;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdatetype(int updatetype) {
        this.updatetype = updatetype;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setVertype(int vertype) {
        this.vertype = vertype;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each array's contents, or null; channeltype, channelopen and
        // channelforbidden are not included in the output.
        return "PullBean{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", vertype=" + vertype +
                ", version=" + version +
                ", ostype=" + ostype +
                ", osversion='" + osversion + '\'' +
                ", devicetype=" + devicetype +
                ", device=" + Arrays.toString(device) +
                ", button=" + Arrays.toString(button) +
                ", url='" + url + '\'' +
                ", content='" + content + '\'' +
                ", open_type=" + open_type +
                ", appname='" + appname + '\'' +
                ", updatetype=" + updatetype +
                '}';
    }
}
