/*
 * Fixed SDK identity values (names, versions, platform, type and one flag), read through getters.
 */
package com.obratix.android.dynamic;

/**
 * SDK的固定常量，可由插件DExt.jar替换
 */
public interface IConstant {

    String getSDK_NAME();

    String getSDK_Version();

    boolean isBiliSDK();

    String getVersion();

    String getPLATFORM();

    String getTYPE();
}
