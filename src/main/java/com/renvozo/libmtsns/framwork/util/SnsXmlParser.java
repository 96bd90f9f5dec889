/*
 * Builds PlatformConfig objects from the app's sns_config XML resource. parseConfigs walks the
 * pull parser's events and creates an instance of the class named in each platform element. It
 * passes every other attribute of that element to setValue, which finds a matching public
 * one-argument method by reflection and converts the text to that method's parameter type. Any
 * exception ends the whole walk and is logged, and the configs built up to that point are
 * returned.
 */
package com.renvozo.libmtsns.framwork.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.renvozo.libmtsns.framwork.i.PlatformConfig;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the platform configs from the app's res/xml/sns_config.xml. Each {@code <platform>}
 * element names its PlatformConfig class in "config"; every other attribute is set through the
 * config's setter of that name (AppKey -> setAppKey), as String, int or long.
 */
public class SnsXmlParser {

    private static final String CONFIG_FILE = "sns_config";

    public static List<PlatformConfig> parseConfigs(Context context) {
        List<PlatformConfig> configs = new ArrayList<>();
        // getIdentifier returns 0 when no xml resource of that name exists, so an app without the
        // file gets an empty list instead of an exception.
        int id = context.getResources().getIdentifier(CONFIG_FILE, "xml", context.getPackageName());
        if (id == 0) {
            SNSLog.d("No " + CONFIG_FILE + ".xml in res/xml");
            return configs;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            // Only START_TAG events named platform are handled; the root element and any other
            // tags are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"platform".equals(parser.getName())) {
                    continue;
                }
                // A missing config attribute, an unknown class or a class that is not a
                // PlatformConfig throws here, and the catch then ends parsing for all later
                // elements, not just this one.
                PlatformConfig config = (PlatformConfig) Class.forName(parser.getAttributeValue(null, "config")).newInstance();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    if (!"config".equals(name)) {
                        setValue(config, name, parser.getAttributeValue(i));
                    }
                }
                configs.add(config);
            }
        } catch (Exception e) {
            SNSLog.d("sns_config.xml: " + e);
        } finally {
            // The parser is closed whether the walk finished or failed.
            parser.close();
        }
        return configs;
    }

    private static void setValue(PlatformConfig config, String name, String value) throws Exception {
        for (Method method : config.getClass().getMethods()) {
            // The name must match exactly, so AppKey needs setAppKey. The first matching public
            // method in getMethods order is used, and an attribute with no such setter is ignored.
            if (!method.getName().equals("set" + name) || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            if (type == int.class) {
                // A non-numeric value throws NumberFormatException, which reaches the catch in
                // parseConfigs and stops the parse.
                method.invoke(config, Integer.parseInt(value));
            } else if (type == long.class) {
                method.invoke(config, Long.parseLong(value));
            } else {
                method.invoke(config, value);
            }
            return;
        }
    }
}
