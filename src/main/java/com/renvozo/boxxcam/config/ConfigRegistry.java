/*
 * Lazily built table from config key to ParsedConfigItem, which ApplicationConfigure uses to apply
 * values read from its test XML. The only key registered is channel_id, whose item writes the
 * element text into the ApplicationConfigure singleton.
 */
package com.renvozo.boxxcam.config;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ConfigRegistry {
    private final static String tag = ConfigRegistry.class.getSimpleName();
    /**
     * Public, and null until the first getItems call fills it.
     */
    public static HashMap<String, ParsedConfigItem> items;

    public static HashMap<String, ParsedConfigItem> getItems() {
        if (null == items) {
            initItems();
        }
        return items;
    }

    /**
     * Replaces items with a fresh LinkedHashMap, which keeps keys in registration order behind the
     * HashMap type, and then registers each key.
     */
    private static void initItems() {
        // 一般配置、来源：程序内部配置
        items = new LinkedHashMap<>();

        items.put("channel_id", new ParsedConfigItem("string", "当前程序的渠道id") {
            @Override
            public void apply(String content) {
                // Stores the raw element text, without trimming or checking it.
                ApplicationConfigure.getInstance().channelId = content;
            }
        });


    }

    public static class ConfigItem {

        /**
         * 类型名称 int, string
         */
        private String type;
        /**
         * Default text for items made with the no-arg constructor; the two-argument constructor
         * overwrites it.
         */
        private String describe = "暂无注释";

        private boolean enabled = true;

        /** 配置键名 */
        private String configName;
        private String configContent;

        public ConfigItem() {

        }

        public ConfigItem(String type, String describe) {
            this.type = type;
            this.describe = describe;
            this.configName = "调试专用";
            this.configContent = "";
        }

        public void setConfigName(String configName) {
            this.configName = configName;
        }

        /**
         * Equality looks only at configName; type, describe, enabled and configContent are
         * ignored, matching hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof ConfigItem))
                return false;

            ConfigItem that = (ConfigItem) o;

            return configName.equals(that.configName);

        }

        @Override
        public int hashCode() {
            // A null configName hashes to 0.
            return configName != null ? configName.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ConfigItem{" + "type=" + type + ", describe='" + describe + '\''
                    + ", configName='" + configName + '\'' + ", configContent='" + configContent + '\'' + '}';
        }
    }

    public static abstract class ParsedConfigItem extends ConfigItem {

        public ParsedConfigItem(String type, String describe) {
            super(type, describe);
            // Every ParsedConfigItem gets the same fixed configName, so any two of them compare
            // equal unless setConfigName later changes one of them.
            setConfigName("解析器");
        }

        public abstract void apply(String content);
    }

}
