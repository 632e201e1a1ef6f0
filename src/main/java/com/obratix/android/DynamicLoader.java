/*
 * Sets up the SDK's shared static entry points. It first fills them with built-in defaults and
 * helper singletons, loads the SDK configuration, then copies the DExt.jar asset into the app's
 * private files directory. Through a DexClassLoader it then swaps the constants, utils and auth
 * objects for classes from that jar. init must run before other code reads these static fields. If
 * the copy fails, the defaults stay in place; if a plugin class can't be found or created, fields
 * replaced before that point keep the plugin version and the rest keep the defaults.
 */
package com.obratix.android;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.obratix.android.api.ObraTixApi;
import com.obratix.android.api.SdkApi;
import com.obratix.android.api.SdkConfig;
import com.obratix.android.dynamic.IConstant;
import com.obratix.android.dynamic.IUtils;
import com.obratix.android.helper.ActivityHelper;
import com.obratix.android.helper.ProviderHelper;
import com.obratix.android.utils.SdkUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 载入SDK插件，调用SDK接口的入口
 *
 */
public class DynamicLoader {

    /** 硬编码的各种常量*/
    public static IConstant constants;
    /** 硬编码的各种工具*/
    public static IUtils utils;

    /** 授权功能接口*/
    public static SdkApi authApi;

    /** 管理ActivityHelper*/
    public static ActivityHelper activityHelper;

    /** 管理ProviderHelper*/
    public static ProviderHelper providerHelper;

    /** 管理SdkConfig*/
    public static SdkConfig sdkManager;

    /**
     * 解析出各种插件JAR包，也初始化其他各种为插件功能提供的辅助类
     * 
     * @param context
     *            提供当前环境上下文
     */
    @SuppressLint("NewApi")
    public static void init(Activity context) {
        // 默认的各种常量
        constants = new SdkConstants();
        // Defaults are assigned first so constants, utils and authApi are usable even when the
        // plugin jar later fails to load.
        utils = new SdkUtils();
        authApi = new ObraTixApi();

        // Both helpers are singletons bound to this activity, and the value each init returns is
        // what ends up in the static fields.
        providerHelper = ProviderHelper.getInstance().init(context);
        activityHelper = ActivityHelper.getInstance().init(context);

        sdkManager = SdkConfig.getInstance() ;
        sdkManager. loadConfigFile(context);
        sdkManager. loadSwitchConfig(context);

        // 把DExt.jar复制到程序文件夹中
        String appFliesDir = context.getFilesDir().getAbsolutePath();
        // Example: with files dir /data/data/p/files and package p, dexPath becomes
        // /data/data/p/files/jars/p/DExt.jar.
        String dexPath = appFliesDir + "/jars/" + context.getPackageName()
                + "/" + "DExt.jar";
        try {
            // 删除旧的jar包，再从assets目录复制到程序文件夹里面

            File dexFile = new File(dexPath);
            // The asset is opened before the old file is deleted, so a missing asset throws
            // IOException and returns early while leaving any earlier copy on disk.
            InputStream inputStream = context.getResources().getAssets()
                    .open("DExt.jar");

            if (dexFile.exists()) {
                dexFile.delete();
            }

            if (!dexFile.getParentFile().exists()) {
                dexFile.getParentFile().mkdirs();
            }

            // createNewFile returns false when the file still exists, for instance if delete
            // failed; then nothing is copied, but that existing file is still handed to the class
            // loader below.
            if (dexFile.createNewFile()) {
                byte[] buffer = new byte[1024];
                int len = 0;
                FileOutputStream fileOutputStream = new FileOutputStream(
                        dexFile);
                // Copies in 1024-byte chunks until read returns -1 at end of stream; writing only
                // len bytes keeps a short final chunk from being padded.
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.close();
            }
            inputStream.close();
        } catch (IOException e1) {
            // SDK在程序文件夹下面创建文件失败
            return;
        }

        // 缓存目录下的 sdkCache 子目录，存放优化后的dex
        String optimizedDirectory = context.getCacheDir().getAbsolutePath()
                + "/sdkCache";
        // The optimized dex output for DExt.jar is written into this cache subdirectory, which
        // must exist before the class loader is created.
        File outputDir = new File(optimizedDirectory);
        if (outputDir.exists()) {
            outputDir.delete();
        }
        outputDir.mkdirs();
        // The app's class loader is the parent, so IConstant, IUtils and SdkApi resolve to the
        // same types used in the casts below.
        DexClassLoader classLoader = new DexClassLoader(dexPath,
                optimizedDirectory, null, context.getClassLoader());
        try {
            // 接口替换为DExt.jar内的接口
            constants = (IConstant) classLoader.loadClass(
                    "com.obratix.android.DConstant").newInstance();
            utils = (IUtils) classLoader
                    .loadClass("com.obratix.android.utils.DUtils").newInstance();
            authApi = (SdkApi) classLoader
                    .loadClass("com.obratix.android.api.DBSGameSdkAuthApi")
                    .newInstance();
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }

}
