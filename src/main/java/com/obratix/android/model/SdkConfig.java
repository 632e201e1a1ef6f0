/*
 * Process-wide static configuration for the SDK; the rest of the code reads these fields directly.
 * init fills them from its arguments, the app's package info and meta-data, asset files, device
 * data and DynamicLoader.constants. The channel comes from readOrCreateFile. That method reads an
 * asset's first line and, depending on the cache flags of the api-side SdkConfig singleton,
 * prefers or overwrites a copy kept under the app's files directory. Several helpers log
 * exceptions and fall back to an empty or default value, so a failed lookup leaves a blank field
 * instead of stopping init.
 */
package com.obratix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obratix.android.DynamicLoader;
import com.obratix.android.utils.DeviceIdProvider;
import com.obratix.android.utils.DeviceInfoUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SdkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SdkConfig {
    public static boolean debugMode = false;
    /**
     * This is the fallback value; getChannel returns the same "1" when no distributor line is
     * found.
     */
    public static String channel = "1";
    public static String packageKey;
    public static String extraParam;
    public static String gameId;
    public static String appName;
    public static String channelName;
    public static String partnerId;
    public static String platform = "3";
    public static String appId;
    public static String versionName;
    public static String deviceId;
    public static String macAddress;
    /**
     * Stays empty when the context given to init is not an Activity, since getScreenSize then
     * fails its cast.
     */
    public static String screenSize = "";
    public static String sdkLanguage;
    public static String extConfig = "";
    /**
     * init replaces this default with the result of SdkUtils.isRooted().
     */
    public static String rooted = "0";
    public static String serverKey;
    public static String cacheDir;

    public static String cpuAbi;
    public static String loginEnabled = "1";
    public static String payEnabled = "1";
    public static String rechargeLimit = "100";
    public static String giftLimit = "100";
    public static String bindLimit = "100";
    public static String sdkBuild = "28";
    public static String protocolVersion = "11";
    public static String defaultAvatarUrl = "http://static.sdk-assets.example/game-mobile-sdk/userinfo/webcome_head_default.png";
    public static String defaultFaceText = "↖(^ω^)↗";
    public static String resumeData = "";
    //游戏的付费属性
    public static boolean paidGame = false;

    // 游戏传入的appKey，以及各界面之间通过Intent传递的商户号和key
    public static String appKey;
    public static String merchantId;
    public static String key;
    // notifyZone通知的区服
    public static String zoneId;
    public static String zoneName;
    public static String serverId;
    public static String serverName;
    // SDK名称、版本、类型（init时由DynamicLoader.constants取得）
    public static String sdkName;
    public static String sdkVersion;
    public static String sdkType;
    public static boolean useBiliLogo = true;
    public static String packageName;
    // 当前登录的用户名，注销时清空
    public static String username;
    // 支付下单返回的微信appid
    public static String wechatAppId;
    // 需要在支付页回退到首个地址的appId
    public static String appIdOne;
    public static String appIdTwo;
    // 是否只显示快速注册入口
    public static boolean quickRegister = false;
    public static String sessionId;
    public static String extraData;
    // 会话续期失败时上报用的固定参数
    public static final String EVENT_LOG = "event_log";
    public static final String COLLECT_API_LOGIN_KEY = "login";
    public static final String COLLECT_API_RENEW_SESSION_KEY = "renew_session";

    /**
     * Must run before other code reads these statics. cacheDir is assigned before getChannel
     * because readOrCreateFile builds its cache path from it, so this order must be kept. The
     * Context must be an Activity for screenSize to be filled.
     */
    public static void init(Context context, String gameId, String appId, String gameName, String key, String cacheDir,
                            String partnerId, boolean isDebug, String packageKey) {

        SdkConfig.gameId = gameId;
        SdkConfig.appId = appId;
        appName = gameName;
        debugMode = isDebug;
        versionName = getVersionName(context);
        SdkConfig.cacheDir = cacheDir;
        SdkConfig.partnerId = partnerId;
        SdkConfig.packageKey = packageKey;
        SdkConfig.serverKey = key;
        channel = getChannel(context);
        deviceId = DeviceIdProvider.getInstance(context).getDeviceId();
        // The pattern removes whitespace and line breaks, so " aa:bb \n" becomes "aa:bb".
        macAddress = DeviceInfoUtils.getMacAddress(context).replaceAll(
                "\\s*|\t|\r|\n", "");
        screenSize = getScreenSize(context);
        extConfig = getExtConfig(context);
        rooted = SdkUtils.isRooted();
        cpuAbi = getCpuAbis();
        // Runs after deviceId is set and copies the loader's current user, if any, into the local
        // user cache.
        cacheUserParcel(context);
        paidGame = isPaidGame(context);
        packageName = context.getPackageName();
        sdkName = DynamicLoader.constants.getSDK_NAME();
        sdkVersion = DynamicLoader.constants.getSDK_Version();
        sdkType = DynamicLoader.constants.getTYPE();
        useBiliLogo = DynamicLoader.constants.isBiliSDK();
    }

    /**
     * Reads the paid-game flag from the app's meta-data. A missing or non-Boolean value, or any
     * lookup error, gives false.
     */
    private static boolean isPaidGame(Context context) {
        boolean isPaid = false;
        try {
            Object paidGameFlag = readMetaData(context, "ObraTix_PaidGame");
            if (paidGameFlag != null && paidGameFlag instanceof Boolean) {
                isPaid = (Boolean) paidGameFlag;
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return isPaid;
    }

    /**
     * Throws NameNotFoundException when the package cannot be found. When the manifest has no
     * meta-data, metaData is null and the get call fails, so callers such as isPaidGame catch
     * every exception.
     */
    public static Object readMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.get(key);
    }

    /**
     * 缓存userParcelable
     *
     * @param context
     */
    public static void cacheUserParcel(Context context) {
        // Nothing is written when the loader has no user.
        UserParcelable userParcelable = DynamicLoader.utils.getUserParcelable(context);
        if (userParcelable == null) {
            return;
        }
        UserCache usermodelCache = new UserCache(context);
        // remove uid from the cached user info
        userParcelable.uid = 0;
        usermodelCache.saveUser(userParcelable);
    }

    /**
     * A null or empty distributor line falls back to "1", the same default the channel field
     * starts with.
     */
    public static String getChannel(Context context) {
        String distributor = getDistributor(context);
        return !TextUtils.isEmpty(distributor) ? distributor : "1";
    }

    /**
     * 设备唯一标识（与缓存加密所用的设备id相同）
     */
    public static String readUniqueId(Activity activity) {
        // Uses the same DeviceIdProvider as init, so it returns the same value as deviceId.
        return DeviceIdProvider.getInstance(activity).getDeviceId();
    }

    /**
     * Returns an empty string when the package info cannot be read.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return versionName;
    }

    /**
     * 读取distributor.txt中的渠道号
     *
     * @param context
     * @return
     */
    private static String getDistributor(Context context) {
        // The channel number is the first line of distributor.txt, with the cache rules of
        // readOrCreateFile applied.
        return readOrCreateFile(context, "distributor.txt");
    }

    /**
     * 获取扩展信息
     *
     * @param context
     * @return
     */
    public static String getExtConfig(Context context) {
        return readAssetLine(context, "ext.txt");
    }

    /**
     * 从assets文件夹下读取文件的第一行并返回
     *
     * @param context
     * @param fileName 文件名
     * @return 文件内容
     */
    public static String readAssetLine(Context context, String fileName) {
        // res is set to "" first, so a missing or empty asset returns "" rather than null. If the
        // asset manager fails, the file is tried through the class loader under assets/. If that
        // also fails, the error is logged and "" is returned.
        String res = null;
        try {
            res = "";
            InputStreamReader inputReader;
            try {
                inputReader = new InputStreamReader(context.getResources()
                        .getAssets().open(fileName));
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
                inputReader = new InputStreamReader(context.getClass()
                        .getClassLoader().getResourceAsStream("assets/" + fileName));
            }
            String readLine;
            // Only the first line is read; anything after it is ignored.
            if ((readLine = new BufferedReader(inputReader).readLine()) != null) {
                res = readLine;
            }

            inputReader.close();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return res;
    }

    /**
     * 从assets文件夹中读取文件首行；cache中已有该文件且允许读取缓存时以cache内容为准，
     * cache中没有该文件时将assets中的内容写入cache<br>
     *
     * @param context
     * @param fileName
     * @return
     */
    private static String readOrCreateFile(Context context, String fileName) {
        // useCache becomes false when cover-cache is on, when cache reads are disabled, or when
        // the SDK version sorts before the channel version. compareTo compares text, not numbers,
        // so "1.10.0" sorts before "1.9.0" because '1' < '9'.
        boolean useCache = true;
        BufferedReader bufReader = null;
        com.obratix.android.api.SdkConfig sdkConfig = com.obratix.android.api.SdkConfig.getInstance();
        // 仅当未开启覆盖缓存、允许读取缓存且SDK版本不低于渠道版本时读取cache中的文件
        if (sdkConfig.isCoverCache()) {
            useCache = false;
        } else if (!sdkConfig.isCacheReadEnabled()) {
            useCache = false;
        } else if (DynamicLoader.constants.getSDK_Version().compareTo(sdkConfig.getChannelVersion()) < 0) {
            useCache = false;
        }

        // res holds the asset's first line. It is null for an empty asset, and stays null if
        // opening the asset fails before readLine.
        String res = null;
        try {
            String cachedLine = "";
            InputStreamReader inputReader = null;
            // Same asset fallback as readAssetLine, but the first failure is not logged.
            try {
                inputReader = new InputStreamReader(context.getResources()
                        .getAssets().open(fileName));
            } catch (Exception e) {
                inputReader = new InputStreamReader(context.getClass()
                        .getClassLoader().getResourceAsStream("assets/" + fileName));
            }
            bufReader = new BufferedReader(inputReader);
            res = bufReader.readLine();
            inputReader.close();
            bufReader.close();

            String filesDirPath = context.getFilesDir().getAbsolutePath();
            // The cache path is filesDir/cacheDir/packageName/fileName. If init has not set
            // cacheDir yet, that path segment becomes the text null.
            String cacheDirPath = filesDirPath + "/" + cacheDir + "/" + context.getPackageName() + "/";

            String absolutePath = cacheDirPath + fileName;
            File file = new File(absolutePath);
            // Three cases follow. With a cache file and caching allowed, a non-empty cached first
            // line replaces the asset value. With a cache file but caching off, the file is
            // rewritten only under cover-cache. Without a cache file, the asset line is written
            // out, and directories are created as needed.
            if (file.exists()) {
                if (useCache) {
                    InputStreamReader sr = new InputStreamReader(
                            new FileInputStream(absolutePath), "utf8");
                    bufReader = new BufferedReader(sr);
                    String readLine = "";
                    // Only the first line of the cached file counts; an empty first line keeps the
                    // asset value.
                    if (!TextUtils.isEmpty(readLine = bufReader.readLine())) {
                        cachedLine += readLine;
                    }
                    if (!TextUtils.isEmpty(cachedLine)) {
                        res = cachedLine;
                    }
                    sr.close();
                    bufReader.close();
                } else {
                    // When caching is off only because reads are disabled or the version check
                    // failed, the existing file is left unchanged.
                    if (!TextUtils.isEmpty(res) && sdkConfig.isCoverCache()) {
                        BufferedWriter bw = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(
                                        absolutePath), "utf8"));
                        bw.write(res);
                        bw.close();
                    }
                }
            } else {
                // Nothing is written for an empty or null asset line, so the next call again finds
                // no cache file.
                if (!TextUtils.isEmpty(res)) {
                    if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                        if (file.createNewFile()) {
                            BufferedWriter bw = new BufferedWriter(
                                    new OutputStreamWriter(new FileOutputStream(
                                            absolutePath), "utf8"));
                            bw.write(res);
                            bw.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return res;
    }

    /**
     * 获取屏幕尺寸
     *
     * @param context
     * @return
     */
    private static String getScreenSize(Context context) {
        // The result has the form width*height, e.g. 1080*1920. A Context that is not an Activity
        // fails the cast, which is caught, and the result is "".
        String screenSize = "";
        try {
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(displaysMetrics);
            screenSize = displaysMetrics.widthPixels + "*"
                    + displaysMetrics.heightPixels;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return screenSize;
    }

    private static String getCpuAbis() {
        try {
            String[] abis = null;
            // API 21 and above list every supported ABI; older devices report only the primary and
            // secondary ABI.
            if (Build.VERSION.SDK_INT >= 21) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            }
            StringBuilder sb = new StringBuilder();
            for (String abi : abis) {
                // Empty entries and the literal unknown are skipped. {arm64-v8a, armeabi-v7a}
                // becomes "arm64-v8a,armeabi-v7a,".
                if (!TextUtils.isEmpty(abi) && !TextUtils.equals(abi, "unknown")) {
                    sb.append(abi);
                    sb.append(',');
                }
            }
            // Drops the trailing comma. If nothing was appended, the length is 0, deleteCharAt
            // throws, and the catch returns "unknown".
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return "unknown";
    }
}
