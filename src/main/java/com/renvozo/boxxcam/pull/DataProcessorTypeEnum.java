package com.renvozo.boxxcam.pull;

import com.renvozo.boxxcam.bean.PullContainerBean;

/**
 * 拉取数据的处理器类型，mName 为处理器的注册键
 */
public enum DataProcessorTypeEnum {
    CHECK_UPDATE(PullContainerBean.UPDATEDATA),
    INNER_PUSH(PullContainerBean.PUSHDATA);

    /**
     * The keys come from PullContainerBean, so each processor matches one field constant of the
     * pulled data.
     */
    public final String mName;

    DataProcessorTypeEnum(String name) {
        this.mName = name;
    }
}
