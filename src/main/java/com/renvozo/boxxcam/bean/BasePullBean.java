package com.renvozo.boxxcam.bean;

/**
 * 内外推数据Bean的基类
 */
public abstract class BasePullBean {

}
