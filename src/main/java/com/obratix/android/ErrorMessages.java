/*
 * Maps integer error codes to fixed user-facing message text, built once in a static initializer
 * when the class loads; ObraTix attaches these texts to its ObraTixError callbacks.
 */
package com.obratix.android;

import java.util.HashMap;

public class ErrorMessages {

	private static HashMap<Integer,String> messages;
	
	static{
		messages = new HashMap<Integer, String>();
		
		messages.put(2001,"服务器返回数据异常");

		messages.put(2002,"网络未连接");
		messages.put(3001,"注销失败");
		messages.put(3002,"未登录或者登录已过期");

		messages.put(6001,"用户取消注册");
		messages.put(6002,"用户取消登录");

		messages.put(7004,"查单失败");
		messages.put(7005,"uid不统一,支付失败");
		messages.put(8001,"支付前请先调用nofiyZone方法通知区服，并确保与支付参数相符");

		messages.put(91001,"关闭登入");
		messages.put(2003, "用户还未购买此游戏");
	}
	
	/**
	 * The int code is autoboxed for the HashMap lookup, and a code with no entry yields null.
	 */
	public static String getErrorMessage(int code){
		return messages.get(code);
	}
}
