/*
 * Collects the form fields of a feedback submission and turns them into a string map.
 * initDefaultMessage fills the device, OS, version, channel, language and time fields. It also
 * creates a random token and a secret derived from it: the token DES-encrypted under a key built
 * from the token's MD5 and the current hour. Fields such as content, contact, image, log and
 * istest are left for callers to set before toMap reads every field. md5 and encrypt hex-encode
 * bytes the same way, and both return null on failure.
 */
package com.renvozo.boxxcam.bean;

import android.os.Build;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.utils.AppUtil;
import com.renvozo.boxxcam.utils.ChannelUtil;
import com.renvozo.boxxcam.utils.DeviceUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FeedbackParam extends BasePullBean {

    public static final String FEED_BACK_URL = "https://api.data.example/suggest/submit";
    public static final String IS_TEST = "1";
    public static final String IS_RELEASE = "0";
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * A random 32-character lowercase hex string from getNewToken, and the input from which secret
     * is derived.
     */
    private String token;
    private String equipment;
    private String device;
    private String image;
    private String timestamp;
    private String version; // 软件版本号
    private String content; // 反馈内容
    private String osversion; // 系统版本号
    private String softid = "12"; // 固定：12
    private String contact; // 反馈人的联系方式
    private String lang; // 中文简体：zh, 中文繁体：tw, 英文: en
    /**
     * Hex text of the DES-encrypted token, or null when any step of getSecret fails.
     */
    private String secret;
    private String log; // log 日志
    private String istest; // 测试环境请固定为 1，线上环境请固定为 0
    private String channel;
    private String uid;
    private String uname;

    public void initDefaultMessage() {

        // device and osversion here are locals used only in the equipment string; the fields with
        // the same names are set further down from DeviceUtil.
        String device = DeviceUtil.getBrand() + "_" + Build.MODEL;
        String osversion = Build.VERSION.RELEASE;
        // maxMemory is this process's heap limit in bytes; dividing by 1024*1024 truncates to
        // whole megabytes, for example 268435456 gives 256.
        long ramInMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // Example result: (brand_model,release,1080X2340,256), with the short side written first.
        String equipment = "(" + device
                + "," + osversion
                + "," + DeviceUtil.getShortSide(BaseApplication.getApplication()) + "X" + DeviceUtil.getLongSide(BaseApplication.getApplication())
                + "," + ramInMB + ")";

        // The token is made first because secret is derived from it, and both fields are then set
        // from this same value.
        String newToken = getNewToken();
        // The hour is taken in GMT+8 whatever the device's own zone, so the secret for a given
        // token changes at each hour boundary of that zone.
        String secret = getSecret(newToken, Calendar.getInstance(TimeZone.getTimeZone("GMT+8")));
        // Unix time in whole seconds, as a decimal string.
        String timestamp = System.currentTimeMillis() / 1000 + "";
        String lang = getLocaleString();

        setVersion(AppUtil.getVersionName()); // 软件版本号
        setDevice(DeviceUtil.getModel()); // 设备
        setEquipment(equipment); // 设备参数
        setOsversion(DeviceUtil.getSystemVersion()); // 系统版本
        setChannel(ChannelUtil.getChannel()); // 渠道
        setLang(lang); // 中文简体：zh, 中文繁体：tw, 英文: en
        setTimestamp(timestamp); // unix 时间戳
        setToken(newToken);
        setSecret(secret);
    }

    private String getNewToken() {
        // The decimal text of a random long, which may be negative, hashed to 32 lowercase hex
        // characters.
        return md5(new SecureRandom().nextLong() + "");
    }

    /**
     * 获取当前的软件语言
     */
    private String getLocaleString() {
        String lang;
        // Locale.CHINA is zh_CN, so zh with country CN gives zh, zh with any other or empty
        // country gives tw, and every other language gives en.
        if (Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage())) {
            if (Locale.getDefault().getCountry().equals(Locale.CHINA.getCountry())) {
                lang = "zh";
            } else {
                lang = "tw";
            }
        } else {
            lang = "en";
        }

        return lang;
    }

    /**
     * 获取secret
     *
     * @param token    token
     * @param calendar 当前的时间
     */
    private String getSecret(String token, Calendar calendar) {
        String md5Str = md5(token);
        // md5 returns 32 characters or null; a null result ends here with a null secret, and the
        // length check guards the charAt calls below.
        if (null == md5Str || md5Str.length() < 22) {
            return null;
        }
        // The key is the hex characters at indices 2, 4, 7, 9, 12 and 22 plus a two-digit hour,
        // eight characters in all, matching the eight key bytes that DESKeySpec reads.
        StringBuilder keyBuilder = new StringBuilder().append(md5Str.charAt(2))
                .append(md5Str.charAt(4))
                .append(md5Str.charAt(7))
                .append(md5Str.charAt(9))
                .append(md5Str.charAt(12))
                .append(md5Str.charAt(22));
        try {
            String tempStr = calendar.get(Calendar.HOUR_OF_DAY) + "";
            // Pads hours 0 to 9 with a leading zero, so 7 becomes 07 and 15 stays 15, which keeps
            // the key at eight characters.
            keyBuilder.append(tempStr.length() < 2 ? "0" + tempStr : tempStr);
        } catch (Exception e) {
            return null;
        }
        return encrypt(token, keyBuilder.toString());
    }

    /**
     * MD5加密
     *
     * @param imagePath 待加密的字符串
     * @return 加密后的十六进制字符串
     */
    private String md5(String imagePath) {
        char md5String[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                'f' };
        try {
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on that charset.
            byte[] strTemp = imagePath.getBytes();
            // 使用MD5创建MessageDigest对象
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (byte byte0 : md) {
                // Each byte becomes two hex digits, high nibble first; the mask after the unsigned
                // shift removes sign extension, so byte -89 (0xA7) gives a and then 7.
                str[k++] = md5String[byte0 >>> 4 & 0xf];
                str[k++] = md5String[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            // Any failure, including null input or a missing MD5 algorithm, ends here and returns
            // null.
            e.printStackTrace();
            return null;
        }
    }

    private String encrypt(String token, String secret) {
        char md5String[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                'f' };
        try {
            SecureRandom sr = new SecureRandom();
            // DESKeySpec reads the first eight bytes of the key string; a shorter key throws, and
            // the catch below turns that into null.
            DESKeySpec dks = new DESKeySpec(secret.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            // Plain DES uses the provider's default mode and padding, and the SecureRandom is
            // passed to init.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, sr);
            byte[] bt = cipher.doFinal(token.getBytes());
            int j = bt.length;
            char str[] = new char[j * 2];
            int k = 0;

            // The ciphertext bytes are hex-encoded with the same nibble scheme md5 uses.
            for (byte byte0 : bt) {
                str[k++] = md5String[byte0 >>> 4 & 0xf];
                str[k++] = md5String[byte0 & 0xf];
            }
            return new String(str);
        } catch (Throwable e) {
            // Throwable is caught, so any error here results in a null secret instead of
            // propagating.
            e.printStackTrace();
            return null;
        }
    }

    public String getChannel() {
        return channel;
    }

    public String getContact() {
        return contact;
    }

    public String getContent() {
        return content;
    }

    public String getDevice() {
        return device;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getImage() {
        return image;
    }

    public String getIstest() {
        return istest;
    }

    public String getLang() {
        return lang;
    }

    public String getLog() {
        return log;
    }

    public String getOsversion() {
        return osversion;
    }

    public String getSecret() {
        return secret;
    }

    public String getSoftid() {
        return softid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getVersion() {
        return version;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIstest(String istest) {
        this.istest = istest;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSoftid(String softid) {
        this.softid = softid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> toMap() {
        // Sixteen keys, each present even when its field is null; uid has accessors but no key
        // here. softid holds 12 unless changed.
        Map<String, String> params = new HashMap<>(20);

        params.put("token", token);
        params.put("equipment", equipment);
        params.put("device", device);
        params.put("image", image);
        params.put("timestamp", timestamp);
        params.put("content", content);
        params.put("osversion", osversion);
        params.put("version", version);
        params.put("secret", secret);
        params.put("contact", contact);
        params.put("lang", lang);
        params.put("log", log);
        params.put("softid", softid);
        params.put("istest", istest);
        params.put("channel", channel);
        params.put("uname", uname);

        return params;
    }

    @Override
    public String toString() {
        // Reuses toMap, so the output lists the same sixteen entries in HashMap order.
        return toMap().toString();
    }

}
