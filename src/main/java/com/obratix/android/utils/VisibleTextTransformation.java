package com.obratix.android.utils;

import android.text.method.HideReturnsTransformationMethod;

/**
 * 明文显示输入内容（账号框，以及切换为可见的密码框）
 */
public class VisibleTextTransformation extends HideReturnsTransformationMethod {
}
