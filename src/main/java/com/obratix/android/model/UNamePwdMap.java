/*
 * Serializable wrapper around one raw HashMap used for locally saved username and password
 * entries.
 */
package com.obratix.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UNamePwdMap implements Serializable {
	private static final long serialVersionUID = 654106824830764032L;

	/**
	 * 本地保存的用户名密码
	 */
	public Map mUNamepwdMap = new HashMap();
}
