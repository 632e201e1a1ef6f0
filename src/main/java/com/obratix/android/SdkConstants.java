/*
 * Built-in IConstant values used by DynamicLoader when the plugin does not replace them; each
 * getter returns one fixed final field.
 */
package com.obratix.android;

import com.obratix.android.dynamic.IConstant;

/**
 * {@link IConstant}的默认实现，插件未能加载时使用
 *
 */
public class SdkConstants implements IConstant {

	public final String sdkName = "ObraTix";
	public final boolean biliSdk = true;

	public final String sdkVersion = "1.8.2";
	public final String version="v0.1";

	/**
	 * Platform and type are kept as strings to match the String return types of getPLATFORM and
	 * getTYPE.
	 */
	public final String platform="3";
	public final String type="1";


	@Override
	public String getSDK_NAME() {
		return sdkName;
	}

	@Override
	public boolean isBiliSDK() {
		return biliSdk;
	}

	@Override
	public String getSDK_Version() {
		return sdkVersion;
	}
	
	@Override
	public String getVersion() {
		return version;
	}
	@Override
	public String getPLATFORM() {
		return platform;
	}
	@Override
	public String getTYPE() {
		return type;
	}

}
