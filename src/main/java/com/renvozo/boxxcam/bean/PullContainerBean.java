/*
 * Holds pull data from the server, parsed from JSON with Gson: a list of push entries and one
 * update entry, matched by the field names pushdata and updatedata. The constructor is private, so
 * instances come from parsePullData, which replaces a fixed marker with SEPERATOR before parsing
 * and returns null on a parse exception. getPulldata sorts the stored list in place each time it
 * is called.
 */
package com.renvozo.boxxcam.bean;

import com.google.gson.Gson;
import com.renvozo.boxxcam.AppConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PullContainerBean extends BasePullBean {
    public static final String TAG = "PullContainerBean";// 日志打印Tag
    private static final boolean DEG = AppConfig.DEBUG;// 调试Debug开关值

    public static final String OSTYPE = "ostype";   //系统类型
    public static final String OSVERSION = "osversion";    //系统版本号
    public static final String PACK_COM = "appname";       //apk包名
    public static final String DEVICE = "device";         //设备类型
    public static final String VERTYPE = "vertype";        //版本类别
    public static final String VERSION = "version";         //版本号
    public static final String UPDATETYPE = "updatetype";      //更新方式
    public static final String URL = "url";            //下载路径
    public static final String CONTENT = "content";        //更新内容
    public static final String PUSHDATA = "pushdata";         //推送数据
    public static final String UPDATEDATA = "updatedata";
    /**
     * Text that parsePullData puts in place of each occurrence of its marker.
     */
    public static final String SEPERATOR = "≈≈≈";
    public static final String DEVICETYPE = "devicetype";

    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String ICON_LIST = "icon_list";
    public static final String BUTTON = "button";
    public static final String OPEN_TYPE = "open_type";


    public static final byte INPUSH_DATA = 0;   // 推送消息数据
    public static final byte INNER_UPDATE = 1;  // 内部升级配置数据

    private List<PullBean> pushdata;
    private UpdateBean updatedata;


    /**
     * Starts at -1; in this class only toString reads it.
     */
    private int mType = -1;


    private PullContainerBean() {

    }

    /**
     * jsonString must be non-null, because replace runs before the try block.
     */
    public static PullContainerBean parsePullData(String jsonString) {
        String reg = "/n/r";
        jsonString = jsonString.replace(reg, SEPERATOR);
        try {
            return new Gson().fromJson(jsonString, PullContainerBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<PullBean> getPulldata() {
        if (pushdata != null) {
            // Sorts the field itself by descending id, so later toString output shows the sorted
            // order; e.g. ids 3, 7, 5 become 7, 5, 3.
            Collections.sort(pushdata, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareById((PullBean) o1, (PullBean) o2);
                }

                private int compareById(PullBean o1, PullBean o2) {
                    return o2.getId() - o1.getId();
                }
            });
        }
        return pushdata;
    }

    public UpdateBean getUpdatedata() {
        return updatedata;
    }

    @Override
    public String toString() {
        return "PullContainerBean{" +
                ", pushdata=" + pushdata +
                ", updatedata=" + updatedata +
                ", mType=" + mType +
                '}';
    }
}
