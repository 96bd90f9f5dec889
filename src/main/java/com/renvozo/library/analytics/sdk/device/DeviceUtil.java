/*
 * Collects device facts for analytics: identifiers, CPU, storage, network, battery and screen
 * details, each returned as a display string or a caller-supplied default. Most getters first
 * check what they need, whether a TeemoContext privacy switch, a PermissionPolicy grant or both.
 * On denial, absence or any exception they return a fixed Chinese placeholder or the default, so
 * callers never handle errors. Telephony identifiers, the Wi-Fi MAC, the operator name and the
 * secure Android ID are read by building an AspectJ JoinPoint from a static part prepared at class
 * load and passing a closure to a MethodAspect hook. Battery data comes from a sticky broadcast
 * cached for ten seconds in static fields.
 */
package com.renvozo.library.analytics.sdk.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.renvozo.boxxcam.aspect.MethodAspect;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLogger;
import com.renvozo.library.analytics.sdk.permission.PermissionPolicy;
import com.renvozo.library.analytics.sdk.storage.StorageKey;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.UUID;

/**
 * The interface declares no methods of its own; it only groups the nested collector classes.
 */
public interface DeviceUtil {
   /**
    * Reads hardware and subscriber identifiers plus a persisted UUID. Most getters return the
    * caller's default, or null for the serial, when TeemoContext is missing or its privacy flag
    * for that identifier is off. The telephony getters also require READ_PHONE_STATE.
    */
   final class DeviceIdentifier {
      /**
       * Static parts describing each intercepted system call. They stay null until initJoinPoints
       * runs, and every JoinPoint made below is built from one of them.
       */
      private static JoinPoint.StaticPart simSerialNumberCallPart;
      private static JoinPoint.StaticPart subscriberIdCallPart;
      private static JoinPoint.StaticPart imeiCallPart;
      private static JoinPoint.StaticPart meidCallPart;
      private static JoinPoint.StaticPart deviceIdCallPart;
      private static JoinPoint.StaticPart secureGetStringCallPart;

      static {
         // Runs once at class load, so the static parts exist before any getter passes them to
         // Factory.makeJP.
         initJoinPoints();
      }

      /**
       * Builds a 15-character string: the literal prefix "35" followed by 13 digits, each the
       * length modulo 10 of one Build field in append order. For example, a BOARD of "board01" (7
       * chars) contributes 7. No privacy or permission check is made, and only build strings feed
       * it, so devices sharing a build give the same result.
       */
      public static String getBoardInfo() {
         StringBuilder sb = new StringBuilder();
         sb.append("35").append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10).append(Build.CPU_ABI.length() % 10).append(Build.DEVICE.length() % 10).append(Build.DISPLAY.length() % 10).append(Build.HOST.length() % 10).append(Build.ID.length() % 10).append(Build.MANUFACTURER.length() % 10).append(Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10).append(Build.TAGS.length() % 10).append(Build.TYPE.length() % 10).append(Build.USER.length() % 10);
         return sb.toString();
      }

      /**
       * Plain Settings.Secure.getString call; the JoinPoint argument is not read here.
       */
      static final String getSecureStringCall(ContentResolver resolver, String name, JoinPoint jp) {
         return Settings.Secure.getString(resolver, name);
      }

      /**
       * Three outcomes are kept apart: null when the privacy switch forbids the serial, an empty
       * string when READ_PHONE_STATE is missing on Android 8.0 and later, and otherwise the
       * platform serial. Before 8.0 the static Build.SERIAL field is read with no permission
       * check.
       */
      @SuppressLint({"MissingPermission", "HardwareIds"})
      public static String getSerialNumber(Context context){
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            TeemoContext ctx = TeemoContext.getInstance();
            if(ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_HARDWARE_SERIAL_NUMBER)){
               return null;
            }
            if(!PermissionPolicy.isGranted(context,"android.permission.READ_PHONE_STATE")){
               return "";
            }
            return Build.getSerial();
         }else{
            TeemoContext ctx = TeemoContext.getInstance();
            if(ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_HARDWARE_SERIAL_NUMBER)){
               return null;
            }
            return Build.SERIAL;
         }
      }

      /**
       * 获取SIM卡的ICCID，每张SIM卡的唯一标识。
       *
       * @return SIM卡的ICCID，不保证一定能获取到
       */
      public static String getIccid(Context mContext, String toBeReEncrypted) {
            // The second argument comes back unchanged on every failure: privacy switch off,
            // permission missing, no TelephonyManager, a null or empty hook result, or any
            // exception.
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_ICCID)) {
                  return toBeReEncrypted;
            }
            try {
                  if (!PermissionPolicy.isGranted(mContext, "android.permission.READ_PHONE_STATE")) {
                        return toBeReEncrypted;
                  }
                  TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                  if (telephonyManager == null) {
                        return toBeReEncrypted;
                  }
                  // The JoinPoint records the TelephonyManager as call target with a null this.
                  // Together with the manager it forms the closure passed to hookStringCachedK,
                  // and the string the hook returns is the result.
                  JoinPoint joinPoint = Factory.makeJP(simSerialNumberCallPart, null, telephonyManager);
                  MethodAspect aspect = MethodAspect.getInstance();
                  Object[] closureArgs = {telephonyManager, joinPoint};
                  String simSerialNumber = (String) aspect.hookStringCachedK(
                          new DeviceIdCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
                  if (simSerialNumber == null || simSerialNumber.length() == 0) {
                        simSerialNumber = toBeReEncrypted;
                  }

                  return simSerialNumber;
            } catch (Exception e) {
                  return toBeReEncrypted;
            }
      }

      /**
       * Plain getSimSerialNumber call; the JoinPoint is not read.
       */
      static final String getSimSerialNumberCall(TelephonyManager manager, JoinPoint jp) {
         return manager.getSimSerialNumber();
      }

      /**
       * 获取IMSI号。
       *
       * @return IMSI号，获取不到时返回传入的默认值
       */
      public static String getImsi(Context context, String toBeReEncrypted) {
            // Follows the same flow as getIccid, using the subscriber-id static part and
            // hookStringDisabledCached. The caller's value is returned for a disabled flag, a
            // missing permission, a null manager, a null or empty result, or an exception.
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_IMSI)) {
                  return toBeReEncrypted;
            }
            try {
                  if (!PermissionPolicy.isGranted(context, "android.permission.READ_PHONE_STATE")) {
                        return toBeReEncrypted;
                  }
                  TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                  if (telephonyManager == null) {
                        return toBeReEncrypted;
                  }
                  // The closure array must hold the manager first and the JoinPoint second, the
                  // same layout every telephony getter here uses.
                  JoinPoint joinPoint = Factory.makeJP(subscriberIdCallPart, null, telephonyManager);
                  MethodAspect aspect = MethodAspect.getInstance();
                  Object[] closureArgs = {telephonyManager, joinPoint};
                  String subscriberId = (String) aspect.hookStringDisabledCached(
                          new SimSerialCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
                  if (subscriberId == null || subscriberId.length() == 0) {
                        subscriberId = toBeReEncrypted;
                  }

                  return subscriberId;
            } catch (Exception e) {
                  return toBeReEncrypted;
            }
      }

      /**
       * Plain getSubscriberId call; the JoinPoint is not read.
       */
      static final String getSubscriberIdCall(TelephonyManager manager, JoinPoint jp) {
         return manager.getSubscriberId();
      }

      // 织入的调用点：每个被拦截的系统接口调用对应一个静态连接点
      private static void initJoinPoints() {
         // Each static part pairs the "method-call" kind with a signature built from these fields
         // in order: modifier flags, method name, declaring type, parameter types, parameter
         // names, exceptions and return type. Per java.lang.reflect.Modifier, "9" marks the public
         // static Secure.getString and "1" the public instance calls. Only getString declares
         // parameters, which is why getAndroidId passes the resolver and key as JoinPoint
         // arguments.
         Factory factory = new Factory("DeviceUtil.java", DeviceIdentifier.class);
         simSerialNumberCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getSimSerialNumber", "android.telephony.TelephonyManager", "", "", "",
                 "java.lang.String"), 250);
         subscriberIdCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getSubscriberId", "android.telephony.TelephonyManager", "", "", "",
                 "java.lang.String"), 285);
         imeiCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getImei", "android.telephony.TelephonyManager", "", "", "",
                 "java.lang.String"), 323);
         meidCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getMeid", "android.telephony.TelephonyManager", "", "", "",
                 "java.lang.String"), 325);
         deviceIdCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getDeviceId", "android.telephony.TelephonyManager", "", "", "",
                 "java.lang.String"), 328);
         secureGetStringCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("9", "getString", "android.provider.Settings$Secure",
                 "android.content.ContentResolver:java.lang.String", "resolver:name", "", "java.lang.String"), 356);
      }

      /**
       * 判断设备ROOT权限
       */
      public static boolean isRooted(Context context) {
            // Returns false without looking when WRITE_EXTERNAL_STORAGE is not granted. Otherwise
            // it is true only if an su file exists at one of the two fixed system paths; other
            // locations are not checked.
            if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
                  return false;
            return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
      }

      /**
       * 获取IMEI，Android 8.0 及以上获取不到时再尝试MEID。
       */
      public static String getImei(Context context, String defValue) {
            // Returns defValue at once when the privacy flag is off or on Android 10 and later,
            // before any permission check.
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_IMEI))
                  return defValue;
            // android10开始imei 和 meid 不再获取了
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  return defValue;
            }
            String result;
            try {
                  if (!PermissionPolicy.isGranted(context, "android.permission.READ_PHONE_STATE")) {
                        return defValue;
                  }
                  TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                  // On 8.0 to 9 the IMEI hook runs first, and the MEID hook is tried only if it
                  // yields null or empty. A phone with no IMEI but a MEID thus returns the MEID.
                  // Earlier releases use the getDeviceId static part instead.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JoinPoint joinPoint = Factory.makeJP(imeiCallPart, null, manager);
                        MethodAspect aspect = MethodAspect.getInstance();
                        Object[] closureArgs = {manager, joinPoint};
                        result = (String) aspect.hookStringCachedL(new SubscriberIdCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
                        if (result == null || result.length() == 0) {
                              JoinPoint meidJoinPoint = Factory.makeJP(meidCallPart, null, manager);
                              MethodAspect meidAspect = MethodAspect.getInstance();
                              Object[] meidClosureArgs = {manager, meidJoinPoint};
                              result = (String) meidAspect.hookStringCachedM(
                                      new LineNumberCallRunnable(meidClosureArgs).linkClosureAndJoinPoint(16));
                        }
                  } else {
                        JoinPoint joinPoint = Factory.makeJP(deviceIdCallPart, null, manager);
                        MethodAspect aspect = MethodAspect.getInstance();
                        Object[] closureArgs = {manager, joinPoint};
                        result = (String) aspect.hookStringDefaultCached(
                                new ImeiCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
                  }

                  // Both branches share this fallback, so an empty MEID or device id also ends as
                  // defValue.
                  if (result == null || result.length() == 0) {
                        result = defValue;
                  }
            } catch (Exception e) {
                  result = defValue;
            }
            return result;
      }

      /**
       * Plain getImei call; the JoinPoint is not read.
       */
      static final String getImeiCall(TelephonyManager manager, JoinPoint jp) {
         return manager.getImei();
      }

      /**
       * 获取 Android ID。
       */
      public static String getAndroidId(Context mContext, String defValue) {
            // Unlike the telephony getters, no permission is needed; only the privacy flag gates
            // the read, and a disabled flag goes straight to defValue.
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx != null && ctx.isPrivacyAllowed(PrivacyControl.C_ANDROID_ID)) {
                  String androidId;
                  try {
                        ContentResolver contentResolver = mContext.getContentResolver();
                        // A static call has neither this nor target, so both are null. The
                        // resolver and the "android_id" key are recorded as arguments and also
                        // lead the closure array, followed by the JoinPoint.
                        JoinPoint joinPoint = Factory.makeJP(secureGetStringCallPart, null, null, contentResolver,
                                "android_id");
                        MethodAspect aspect = MethodAspect.getInstance();
                        Object[] closureArgs = {contentResolver, "android_id", joinPoint};
                        androidId = (String) aspect.hookSecureGetString(
                                new SecureSettingCallRunnable(closureArgs).linkClosureAndJoinPoint(0));
                  } catch (Exception e) {
                        // The exception is logged and treated like an empty result, so the method
                        // falls through to defValue.
                        e.printStackTrace();
                        androidId = null;
                  }
                  if (androidId != null && androidId.length() != 0) {
                        return androidId;
                  }
            }
            return defValue;
      }

      /**
       * Plain getMeid call; the JoinPoint is not read.
       */
      static final String getMeidCall(TelephonyManager manager, JoinPoint jp) {
         return manager.getMeid();
      }

      /**
       * 在第一次获取UUID时，使用随机UUID。
       *
       * @return 保存的UUID
       */
      public static String getUuid(Context mContext, String defValue) {
            // With the privacy flag off, nothing is read or written and defValue is returned.
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_UUID_CRE)) {
                  return defValue;
            }
            try {
                  // The first allowed call finds nothing under StorageKey.gUuid, generates a
                  // random UUID and stores it; later calls return the stored string. An exception
                  // from get or put yields defValue, even when a UUID was just generated.
                  String result = ctx.getRegistry().get(StorageKey.gUuid);

                  if (TextUtils.isEmpty(result)) {
                        result = UUID.randomUUID().toString();
                        ctx.getRegistry().put(StorageKey.gUuid, result);
                  }

                  return result;
            } catch (Exception e) {
                  return defValue;
            }
      }

      /**
       * Plain getDeviceId call; the JoinPoint is not read.
       */
      static final String getDeviceIdCall(TelephonyManager manager, JoinPoint jp) {
         return manager.getDeviceId();
      }
   }

   /**
    * Reports CPU facts from Build constants and kernel files. Each file reader is gated on
    * WRITE_EXTERNAL_STORAGE and returns a Chinese "unknown" string when the permission, the file
    * or a parsable value is missing.
    */
   final class CpuUtil {
      /**
       * Adds one decimal and a literal "GHz" suffix, so 2.208 becomes "2.2GHz".
       */
      private static final DecimalFormat FREQUENCY_FORMAT = new DecimalFormat("0.0GHz");

      /**
       * On API 21 and later this lists every supported ABI, e.g. "[arm64-v8a, armeabi-v7a]". Older
       * releases report the primary and secondary ABI fields instead.
       */
      public static String getSupportedAbis() {
         return Arrays.toString(Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS
                 : new String[]{Build.CPU_ABI, Build.CPU_ABI2});
      }

      /**
       * 获取CPU最大频率
       */
      public static String getMaxFrequency(Context context) {
         BufferedReader reader = null;
         try {
            if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               return "未知频率";
            }
            File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            if (!file.exists()) {
               return "未知频率";
            }
            // Only the first line is parsed; a missing or non-numeric line throws and ends in the
            // catch. Dividing kHz by 1E06 gives GHz, e.g. 2208000 becomes 2.208 and formats as
            // "2.2GHz".
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // 文件中的频率单位为kHz
            long frequency = Long.parseLong(reader.readLine());
            return FREQUENCY_FORMAT.format(frequency / 1E06F);
         } catch (Exception e) {
            e.printStackTrace();
            return "未知频率";
         } finally {
            StreamUtils.close(reader);
         }
      }

      /**
       * 获取CPU最小频率
       */
      public static String getMinFrequency(Context context) {
         BufferedReader reader = null;
         try {
            if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               return "未知频率";
            }
            File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
            if (!file.exists()) {
               return "未知频率";
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // Uses the same parse and scaling as the maximum, so 300000 kHz gives 0.3, formatted
            // as "0.3GHz".
            long frequency = Long.parseLong(reader.readLine());
            return FREQUENCY_FORMAT.format(frequency / 1E06F);
         } catch (Exception e) {
            e.printStackTrace();
            return "未知频率";
         } finally {
            StreamUtils.close(reader);
         }
      }

      /**
       * 获取CPU核数，kernel_max 为最大核序号，核数为其加一
       */
      public static String getCoreCount(Context context) {
         BufferedReader reader = null;
         try {
            if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               return "未知数目";
            }
            File file = new File("/sys/devices/system/cpu/kernel_max");
            if (!file.exists()) {
               return "未知数目";
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // The number read is incremented before the suffix is added, so a file holding "7"
            // yields "8核".
            return Integer.parseInt(reader.readLine()) + 1 + "核";
         } catch (Exception e) {
            e.printStackTrace();
            return "未知数目";
         } finally {
            StreamUtils.close(reader);
         }
      }

      /**
       * 获取CPU型号：优先取 /proc/cpuinfo 中的 Hardware，其次 Build.BOARD，最后取 cpuinfo 第一行的值
       */
      public static String getHardware(Context context) {
         BufferedReader reader = null;
         try {
            // Without the permission the file is skipped, and Build.BOARD is returned when it is
            // non-empty.
            if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               if (Build.BOARD != null && Build.BOARD.length() > 0) {
                  return Build.BOARD;
               }
               return "未知型号";
            }
            File file = new File("/proc/cpuinfo");
            if (!file.exists()) {
               return "未知型号";
            }
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String firstLine = null;
            String hardware = null;
            // Scans lines in order and remembers the first. It returns as soon as a line starting
            // with "Hardware" has a non-empty value after the colon, e.g. "Hardware\t: Board X"
            // gives "Board X". The split needs a colon followed by whitespace; otherwise indexing
            // [1] throws and the catch returns 未知型号.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
               if (firstLine == null) {
                  firstLine = line;
               }
               if (line.startsWith("Hardware")) {
                  hardware = line.split(":\\s+", 2)[1];
               }
               if (hardware != null && hardware.length() > 0) {
                  return hardware;
               }
            }
            // No Hardware value was found, so Build.BOARD comes before the first line. For a first
            // line like "Processor\t: ARMv7 rev 1", the text after the colon is returned.
            if (Build.BOARD != null && Build.BOARD.length() > 0) {
               return Build.BOARD;
            }
            if (firstLine != null && firstLine.length() > 0) {
               return firstLine.split(":\\s+", 2)[1];
            }
            return "未知型号";
         } catch (Exception e) {
            e.printStackTrace();
            return "未知型号";
         } finally {
            StreamUtils.close(reader);
         }
      }
   }

   /**
    * Memory and storage sizes come back as two-element string arrays, total first and remaining
    * second. Each is pre-filled, so any early exit still yields two entries.
    */
   final class StorageUtil {
      /**
       * 获取手机内存大小
       *
       * @return string数组，第一个值是总内存，第二个值是剩余的内存
       */
      public static String[] getMemInfo(Context context) {
         String[] memInfo = new String[] { "未知大小", "未知大小" };
         if (!PermissionPolicy.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return memInfo;
         }

         BufferedReader br = null;
         try {
            // Only the first two lines are read, each keeping the text after the colon and
            // whitespace, units included: "MemTotal:  3867580 kB" gives "3867580 kB". The second
            // entry holds whatever the file's second line carries. If a split fails, the exception
            // is logged and entries already set are kept.
            File fl = new File("/proc/meminfo");
            if (fl.exists()) {
               br = new BufferedReader(
                     new InputStreamReader(
                           new FileInputStream(fl), "UTF-8"));

               String s = br.readLine();
               if (s != null) {
                  String[] values = s.split(":\\s+", 2);
                  memInfo[0] = values[1];
               }

               s = br.readLine();
               if (s != null) {
                  String[] values = s.split(":\\s+", 2);
                  memInfo[1] = values[1];
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // Closing in finally covers both success and exceptions thrown mid-read; a close
            // failure is only logged.
            if (br != null) {
               try {
                  br.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }

         return memInfo;
      }

      /**
       * 获取机身内存信息
       *
       * @return 第一个值是总大小，第二个是剩余大小，单位KB
       */
      public static String[] getDataStorageSize(Context mContext) {
         // Both storage permissions must be granted, or the placeholders come back untouched.
         String[] s = new String[] { "未知大小", "未知大小" };
         if (!PermissionPolicy.isGranted(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")
                 || !PermissionPolicy.isGranted(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
            return s;
         }

         try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long blockCountAvailable = stat.getAvailableBlocks();

            // The block size is held in a long, so the product is computed in long arithmetic and
            // cannot overflow int before the division. For example, 4096-byte blocks × 1000000
            // blocks = 4096000000 bytes, which is 4000000 KB.
            s[0] = blockSize * blockCount / 1024 + "";
            s[1] = blockCountAvailable * blockSize / 1024 + "";
         } catch (Exception e) {
            e.printStackTrace();
         }

         return s;
      }

      /**
       * 获取可移动的Storage的大小（SD卡相关）
       *
       * @return 第一个值是总大小，第二个是剩余大小，单位KB
       */
      public static String[] getSdCardSize(Context mContext) {
         String[] s = new String[] { "未知大小", "未知大小" };
         if (!PermissionPolicy.isGranted(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")
                 || !PermissionPolicy.isGranted(mContext, "android.permission.READ_EXTERNAL_STORAGE")) {
            return s;
         }

         try {
            // Only mounted external storage is measured. Any other state reports 没有SD卡 in both
            // slots, while an exception such as a StatFs failure reports 没有SD卡权限.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
               File path = Environment.getExternalStorageDirectory();
               StatFs stat = new StatFs(path.getAbsolutePath());
               long blockSize = stat.getBlockSize();
               long blockCount = stat.getBlockCount();
               long blockCountAvailable = stat.getAvailableBlocks();

               s[0] = blockSize * blockCount / 1024 + "";
               s[1] = blockCountAvailable * blockSize / 1024 + "";
            } else {
               s[0] = "没有SD卡";
               s[1] = "没有SD卡";
            }
         } catch (Exception e) {
            e.printStackTrace();
            s[0] = "没有SD卡权限";
            s[1] = "没有SD卡权限";
         }

         return s;
      }
   }

   /**
    * Network state queries. MAC and IP reads also require TeemoContext.isLocalDebug, and the MAC
    * and operator-name reads go through MethodAspect like the identifier getters.
    */
   final class NetworkUtil {
      /**
       * Static parts for the intercepted WifiInfo MAC and operator-name calls, filled by the
       * static initializer before first use.
       */
      private static JoinPoint.StaticPart macAddressCallPart;
      private static JoinPoint.StaticPart operatorNameCallPart;

      static {
         initJoinPoints();
      }

      /**
       * Plain getMacAddress call; the JoinPoint is not read.
       */
      static final String getMacAddressCall(WifiInfo m, JoinPoint jp) {
         return m.getMacAddress();
      }
      /**
       * Plain getNetworkOperatorName call; the JoinPoint is not read.
       */
      static final String getOperatorNameCall(TelephonyManager m, JoinPoint jp) {
         return m.getNetworkOperatorName();
      }

      private static void initJoinPoints() {
         Factory factory = new Factory("DeviceUtil.java", NetworkUtil.class);
         macAddressCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getMacAddress", "android.net.wifi.WifiInfo", "", "", "",
                 "java.lang.String"), 800);
         operatorNameCallPart = factory.makeSJP("method-call",
                 factory.makeMethodSig("1", "getNetworkOperatorName", "android.telephony.TelephonyManager", "", "",
                 "", "java.lang.String"), 949);
      }

      /**
       * True only when both permissions are granted and the active network reports connected. A
       * null context, a missing service or any exception gives false.
       */
      public static boolean isNetworkAvailable(Context context) {

         if (context == null) {
            return false;
         }

         try {
            if (!PermissionPolicy.isGranted(context, "android.permission.ACCESS_NETWORK_STATE")) {
               return false;
            }
            if (!PermissionPolicy.isGranted(context, "android.permission.INTERNET")) {
               return false;
            }
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mConnectivityManager == null) {
               return false;
            }

            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            return mNetworkInfo != null && mNetworkInfo.isConnected();
         } catch (Exception t) {
            return false;
         }
      }
      /**
       * 获取当前的网络类型：WIFI、2G、3G、4G，没有网络时返回NoNetwork
       */
      public static String getNetworkType(Context context, String defValue) {
         // Returns "WIFI", a generation label for mobile data, or "NoNetwork" when nothing is
         // connected. A null context, missing permissions or an exception give defValue.
         if (context == null) {
            return defValue;
         }
            try {
               if (!PermissionPolicy.isGranted(context, "android.permission.ACCESS_NETWORK_STATE")) {
                  return defValue;
               }

               if (!PermissionPolicy.isGranted(context, "android.permission.INTERNET")) {
                  return defValue;
               }

                  //结果返回值
               String netType = defValue;
                  //获取手机所有连接管理对象
               ConnectivityManager manager = (ConnectivityManager) context
                       .getSystemService(Context.CONNECTIVITY_SERVICE);
               if (manager == null) {
                  return defValue;
               }
                  //获取NetworkInfo对象
               NetworkInfo networkInfo = manager.getActiveNetworkInfo();
               if (networkInfo != null && networkInfo.isConnected()) {
                  //有网络 判断网络类型
                  int nType = networkInfo.getType();
                  // Connection types other than Wi-Fi and mobile hit default and leave netType as
                  // defValue. A mobile network with subtype LTE, for example, yields "4G".
                  switch (nType) {
                     case ConnectivityManager.TYPE_WIFI:
                        netType = "WIFI";
                        break;
                     case ConnectivityManager.TYPE_MOBILE:
                        netType = getNetworkGeneration(
                              networkInfo.getSubtype(), defValue);
                        break;

                     default:
                        break;
                  }
               } else {
                  netType = "NoNetwork";
               }
                  //返回最终获取的网络状态
               return netType;
            } catch (Exception e) {
            }
         return defValue;
      }

      /**
       * Maps a TelephonyManager subtype to "2G", "3G" or "4G". Any subtype not listed, including
       * unknown, returns defValue.
       */
      private static String getNetworkGeneration(int sub, String defValue) {
         //判断手机网络类型
         switch (sub) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
               return "2G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
               return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
               return "2G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
               return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
               return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
               return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
               return "4G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
               return "3G";
            default:
               return defValue;
         }
      }

      /**
       * Mac地址
       */
      public static String getMacAddress(Context context, String defValue) {
         // Requires, in order, a non-null context, the MAC privacy flag, local-debug mode and
         // ACCESS_WIFI_STATE; failing any returns defValue.
         if (context == null) {
            return defValue;
         }
         try {
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null || !ctx.isPrivacyAllowed(PrivacyControl.C_MAC_ADDR)) {
               return defValue;
            }

            if (!ctx.isLocalDebug()) {
               return defValue;
            }

            if (!PermissionPolicy.isGranted(context, "android.permission.ACCESS_WIFI_STATE")) {
               return defValue;
            }

            WifiManager m = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (m == null) {
               return defValue;
            }

            WifiInfo info = m.getConnectionInfo();
            if (info == null) {
               return defValue;
            }

            JoinPoint joinPoint = Factory.makeJP(macAddressCallPart, null, info);
            MethodAspect aspect = MethodAspect.getInstance();
            Object[] closureArgs = {info, joinPoint};
            String macAddress = (String) aspect.hookStringDefaultCached(
                    new WifiMacCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
            // Only null maps to defValue; an empty string or any other value the hook returns is
            // passed through.
            return macAddress == null ? defValue : macAddress;
         } catch (Exception e) {
            return defValue;
         }
      }

      /**
       * 获取Ip地址
       */
      public static String getIpAddress(Context context, String defValue) {
         if (context == null) {
            return defValue;
         }

         try {
            TeemoContext ctx = TeemoContext.getInstance();
            if (ctx == null) {
               return defValue;
            }

            // No privacy flag is consulted, only local-debug mode and ACCESS_WIFI_STATE.
            if (!ctx.isLocalDebug()) {
               return defValue;
            }

            if (!PermissionPolicy.isGranted(context, "android.permission.ACCESS_WIFI_STATE")) {
               return defValue;
            }

            WifiManager m = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (m == null) {
               return defValue;
            }

            WifiInfo info = m.getConnectionInfo();
            if (info == null) {
               return defValue;
            }

            int ipInt = info.getIpAddress();
            // Zero carries no address, such as when Wi-Fi holds no lease, so the default is used.
            if (ipInt == 0) {
               return defValue;
            }
            // The lowest byte becomes the first octet, so 0x6401A8C0 gives 192.168.1.100. Masking
            // with 0xFF also discards sign bits that the arithmetic shift carries in.
            return (ipInt & 0xFF) + "." + (ipInt >> 8 & 0xFF) + "."
                    + (ipInt >> 16 & 0xFF) + "." + (ipInt >> 24 & 0xFF);

         } catch (Exception e) {
            return defValue;
         }
      }

      /**
       * No privacy flag is consulted. A missing permission, a null manager or an exception gives
       * defValue.
       */
      public static String getOperatorName(Context context, String defValue) {
         try {
            if (!PermissionPolicy.isGranted(context, "android.permission.READ_PHONE_STATE")) {
               return defValue;
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
               return defValue;
            }

            // The name is fetched only when the SIM is ready; any other SIM state, or a null hook
            // result, gives defValue.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
               JoinPoint joinPoint = Factory.makeJP(operatorNameCallPart, null, telephonyManager);
               MethodAspect aspect = MethodAspect.getInstance();
               Object[] closureArgs = {telephonyManager, joinPoint};
               String operatorName = (String) aspect.hookStringDefault(
                       new SimOperatorCallRunnable(closureArgs).linkClosureAndJoinPoint(16));
               if (operatorName != null) {
                  return operatorName;
               }
            }
         } catch (Exception e) {
         }

         return defValue;
      }
   }

   /**
    * Reads battery state from the BATTERY_CHANGED sticky intent shared through static fields by
    * all five getters. Each getter reads one extra and turns it into a Chinese label or a
    * formatted value.
    */
   final class BatteryUtil {
      /**
       * The cached intent and the time it was fetched together form a 10-second cache.
       */
      private static Intent batteryIntent;
      private static long lastUpdateTime;
      /**
       * "##0%" multiplies by 100, so 0.85 formats as "85%".
       */
      private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##0%");
      private static final DecimalFormat TEMPERATURE_FORMAT = new DecimalFormat("##0.0");

      public static String getStatus(Context context) {
         Intent intent = getBatteryIntent(context);
         if (intent == null) {
            return "未知状态";
         }
         // The cases are BatteryManager status values: 2 charging, 3 discharging, 5 full.
         // Not-charging, unknown and a missing extra all fall to the default.
         switch (intent.getIntExtra("status", 1)) {
            case 2:
               return "充电状态";
            case 3:
               return "放电状态";
            case 5:
               return "满电状态";
            default:
               return "未知状态";
         }
      }

      public static String getHealth(Context context) {
         Intent intent = getBatteryIntent(context);
         if (intent == null) {
            return "未知状态";
         }
         // BatteryManager health values: 2 good, 3 overheat, 4 dead, 5 over-voltage, 7 cold. Any
         // other value, or a missing extra, gives 未知状态.
         switch (intent.getIntExtra("health", 1)) {
            case 2:
               return "状态良好";
            case 3:
               return "电池过热";
            case 4:
               return "电池没电";
            case 5:
               return "电压过高";
            case 7:
               return "电池过冷";
            default:
               return "未知状态";
         }
      }

      public static String getLevel(Context context) {
         Intent intent = getBatteryIntent(context);
         if (intent == null) {
            return "未知电量";
         }
         int level = intent.getIntExtra("level", -1);
         int scale = intent.getIntExtra("scale", -1);
         // The float cast keeps the division from truncating to zero: level 85 of scale 100 gives
         // 0.85, shown as "85%".
         return PERCENT_FORMAT.format((float) level / scale);
      }

      public static String getTemperature(Context context) {
         Intent intent = getBatteryIntent(context);
         if (intent == null) {
            return "未知温度";
         }
         // 系统上报的温度单位为0.1℃
         int temperature = intent.getIntExtra("temperature", -1);
         // A reading of 325 becomes 32.5 and is shown as "32.5℃".
         return TEMPERATURE_FORMAT.format(temperature / 10.0F) + "℃";
      }

      public static String getVoltage(Context context) {
         Intent intent = getBatteryIntent(context);
         if (intent == null) {
            return "未知电压";
         }
         // The value is appended raw with a unit suffix, e.g. "4200mV".
         return intent.getIntExtra("voltage", -1) + "mV";
      }

      // 电池广播为粘性广播，注册即可拿到最新数据；结果缓存10秒
      @Nullable
      private static Intent getBatteryIntent(Context context) {
         // Refreshes when nothing is cached or the copy is older than 10000 ms. If
         // registerReceiver returns null, batteryIntent stays null, so the next call retries.
         if (batteryIntent == null || System.currentTimeMillis() - lastUpdateTime > 10000L) {
            lastUpdateTime = System.currentTimeMillis();
            IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            BroadcastReceiver receiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                  BatteryUtil.batteryIntent = intent;
               }
            };
            // registerReceiver returns the current sticky intent directly. Unregistering right
            // away means the receiver stays registered only for this call; onReceive would only
            // write the same static field.
            batteryIntent = context.registerReceiver(receiver, filter);
            context.unregisterReceiver(receiver);
            TeemoLogger.debug("BatteryUtil", "getNowIntent:%s", batteryIntent);
         }

         return batteryIntent;
      }
   }

   /**
    * Reports the default display's pixel size, or "0x0" when the context, window manager or
    * display is unavailable.
    */
   final class ScreenUtil {
      /**
       * 获取屏幕分辨率，格式为 高x宽
       */
      @NonNull
      public static String getResolution(Context context) {
         if (context == null) {
            return "0x0";
         }
         WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         if (windowManager == null) {
            return "0x0";
         }
         Display defaultDisplay = windowManager.getDefaultDisplay();
         if (defaultDisplay == null) {
            return "0x0";
         }
         DisplayMetrics metrics = new DisplayMetrics();
         defaultDisplay.getMetrics(metrics);
         // Height comes first, so a portrait 1080-by-2340 screen gives "2340x1080". The metrics
         // follow the current orientation, so rotating the device swaps the two numbers.
         return metrics.heightPixels + "x" + metrics.widthPixels;
      }
   }
}
