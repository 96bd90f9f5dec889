/*
 * Reads a values-style XML stream into a flat map keyed "type/name", so <integer
 * name="max">5</integer> becomes "integer/max" -> 5. parseResources finds the root, parseChildren
 * walks its subtree and hands each start tag to parseElement, which reads the text or the item
 * children and converts them by tag name. A bad element is logged and skipped, so later elements
 * are still read.
 */
package com.renvozo.library.eva;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ResourcesParser {
    /**
     * ChannelReader uses the same "type/name" form for JSON keys, so payload entries replace asset
     * entries that have equal keys.
     */
    static String qualifiedName(@NonNull String typeName, @NonNull String resourceName) {
        return typeName + '/' + resourceName;
    }

    public static void parseResources(InputStream inputStream, Map<String, Object> config) throws IOException, XmlPullParserException {
        XmlPullParser parser;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(inputStream, "utf-8");

        int type;
        // Skips the prolog and comments up to the first start tag; a document with no elements
        // returns with the map unchanged.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }

        if (type != XmlPullParser.START_TAG) {
            return;
        }

        String rootTag = parser.getName();
        // With any other root tag, nothing is read.
        if ("resources".equals(rootTag)) {
            parseChildren(parser, config);
        }
    }

    private static void parseChildren(XmlPullParser parser, Map<String, Object> config) throws IOException, XmlPullParserException {
        // The loop ends at the end tag at this depth, the root's own closing tag. Elements read
        // with nextText() or the array helpers have already consumed their end tags; tags that
        // parseElement doesn't handle fall through, so their children are visited here too.
        final int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            parseElement(parser, config);
        }
    }

    /**
     * Collects the text of each <item> below the current element, up to its closing tag; other
     * tags are skipped, but their children are still searched. With no items the result is an
     * empty array.
     */
    private static String[] parseStringArray(XmlPullParser parser) throws IOException, XmlPullParserException {
        int outerDepth = parser.getDepth();

        ArrayList<String> items = new ArrayList<String>();

        int type;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String itemName = parser.getName();
            if (!"item".equals(itemName)) {
                continue;
            }

            String item = parser.nextText();
            items.add(item);
        }

        String[] array = new String[items.size()];
        return items.toArray(array);
    }

    private static void parseElement(XmlPullParser parser, Map<String, Object> config) {
        try {
            String name = parser.getName();
            // The name attribute; when it is absent the key ends in "/null".
            String value = parser.getAttributeValue(null, "name");

            final String key = qualifiedName(name, value);

            // An element whose name is channel_id, whatever its tag, supplies the channel: the
            // trimmed text is stored under "channel" and under its own key, empty text stores
            // nothing, and whitespace-only text is stored as an empty string.
            if ("channel_id".equals(value)) {
                String channel = parser.nextText();
                if (!TextUtils.isEmpty(channel)) {
                    channel = channel.trim();
                    config.put("channel", channel);
                    config.put(key, channel);
                }
                return;
            }

            Boolean boolValue;

            switch (name) {
                case "bool":
                    boolValue = Boolean.parseBoolean(parser.nextText());
                    config.put(key, boolValue);
                    break;

                case "string":
                    String stringValue = parser.nextText();
                    config.put(key, stringValue);
                    break;

                case "fraction":
                case "dimen":
                    String valueStr = parser.nextText();
                    if (valueStr != null) {
                        // With removeWhitespace true, a unitless number such as "12" throws
                        // instead of being stored; "16dp" is stored as the packed int 4097.
                        ResourceValue resValue = ResourceValueParser.parseResource(name, valueStr, true);
                        if (resValue != null) {
                            int intValue = resValue.data;
                            config.put(key, intValue);
                        }
                    }
                    break;

                case "color":
                    String colorValue = parser.nextText();
                    if (colorValue != null) {
                        // An unparsable color throws IllegalArgumentException, which is caught
                        // below, so the entry is skipped.
                        int intValue = Color.parseColor(colorValue);
                        config.put(key, intValue);
                    }
                    break;

                case "integer":
                    int intValue = Integer.valueOf(parser.nextText());
                    config.put(key, intValue);
                    break;

                case "string-array":
                case "array":
                    String[] array = parseStringArray(parser);
                    // Both array tags are stored under "array/name".
                    String stringArrayKey = qualifiedName("array", value);
                    config.put(stringArrayKey, array);
                    break;

                case "integer-array":
                    int[] intArray = parseIntArray(parser);
                    config.put(key, intArray);
                    break;
            }
        } catch (Exception e) {
            Log.e("Eva", "ResourcesParser failed.", e);
        }
    }

    /**
     * Works like parseStringArray but converts each item to int; items that are not integers are
     * dropped, so <item>1</item><item>x</item><item>3</item> gives [1, 3].
     */
    private static int[] parseIntArray(XmlPullParser parser) throws IOException, XmlPullParserException {
        final int outerDepth = parser.getDepth();

        ArrayList<Integer> items = new ArrayList<Integer>();

        int type;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String itemName = parser.getName();
            if (!"item".equals(itemName)) {
                continue;
            }

            try {
                int item = Integer.valueOf(parser.nextText());
                items.add(item);
            } catch (NumberFormatException e) {
                // Ignored.
            }
        }

        int[] array = new int[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            array[i] = items.get(i);
        }

        return array;
    }
}
