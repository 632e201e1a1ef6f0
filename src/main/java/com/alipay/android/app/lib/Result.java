/*
 * Parses a raw payment result string of semicolon-joined key=value sections, with braces removed
 * first, into public fields. parseResult cuts out the status, memo and result sections with
 * getContent, verifies the result section's RSA signature against the key in Config, then reads
 * its success flag; callers must call it before reading the fields. Exceptions are logged and
 * leave fields not yet set at their defaults.
 */
package com.alipay.android.app.lib;

import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.RsaUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Result {
	private String mResult;
	public String resultStatus = null;// 9000 success,other failed;
	public String memo = null;
	public String result = null;
	public boolean isSignOk = false;
	public boolean isSuccess = false;

	private static final Map sResultStatus = new HashMap();
	static {
		sResultStatus.put("9000", "操作成功");
		sResultStatus.put("4000", "系统异常");
		sResultStatus.put("4001", "数据格式不正确");
		sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
		sResultStatus.put("4004", "该用户已解除绑定");
		sResultStatus.put("4005", "绑定失败或没有绑定");
		sResultStatus.put("4006", "订单支付失败");
		sResultStatus.put("4010", "重新绑定账户");
		sResultStatus.put("6000", "支付服务正在进行升级操作");
		sResultStatus.put("6001", "用户中途取消支付操作");
		sResultStatus.put("7001", "网页支付失败");
	}

	/**
	 * get the memo part of the raw result string
	 */
	public String getResult() {
		return getContent(mResult.replace("{", "").replace("}", ""), "memo=",
				";result");
	}

	/**
	 * according to the result , we will fill resultStatus, memo, result,
	 * isSignOk and isSuccess for easy query
	 */
	public void parseResult() {
		try {
			String src = mResult.replace("{", "").replace("}", "");
			String stat = getContent(src, "resultStatus=", ";memo");
			if (sResultStatus.containsKey(stat)) {
				resultStatus = (String) sResultStatus.get(stat);
			} else {
				resultStatus = "其他错误";
			}
			if (!stat.equals("9000")) {
				resultStatus += ("(" + stat + ")");
			}
			resultStatus = stat;

			memo = getContent(src, "memo=", ";result");

			// The section ends at the first semicolon after "result="; when there is none, the
			// retry below takes the rest of the string, e.g. "result=a=1&sign=x" gives
			// "a=1&sign=x".
			result = getContent(src, "result=", ";");

			if (result == null) {
				result = getContent(src, "result=", null);
			}

			isSignOk = checkSign(result);

			JSONObject json = string2JSON(result, "&");
			json.get("success");
			// Values keep any quotes from the raw text, hence the replace before comparing with
			// true.
			isSuccess = isSignOk && json.getString("success").replace("\"", "").equals("true");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * Tries two payloads, the text before "&sign=" and the text before "&sign_type=", so
	 * "a=1&sign_type=RSA&sign=x" tries "a=1&sign_type=RSA" then "a=1". Any exception, such as a
	 * missing marker, yields false.
	 */
	private boolean checkSign(String input) {
		boolean retVal = false;
		try {
			JSONObject json = string2JSON(input, "&");
			int pos = input.indexOf("&sign=");
			int posType = input.indexOf("&sign_type=");
			String content = input.substring(0, pos);
			String contentNoType = input.substring(0, posType);

			String signType = json.getString("sign_type").replace("\"", "");
			String signStr = json.getString("sign").replace("\"", "");
			if (signType.equalsIgnoreCase("RSA")) {
				retVal = RsaUtils.verifySignature(content, signStr, Config.ALIPAY_PUBLIC) 
						|| RsaUtils.verifySignature(contentNoType, signStr, Config.ALIPAY_PUBLIC);
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return retVal;
	}

	/**
	 * Each piece of src split on the regex ses maps its text before the first "=" to all text
	 * after it, so "b=x=y" stores b as "x=y"; a piece without "=" throws, ending the loop with the
	 * keys added so far.
	 */
	public JSONObject string2JSON(String src, String ses) {
		JSONObject json = new JSONObject();
		
		try {
			String[] arr = src.split(ses);
			for (int i = 0; i < arr.length; i++) {
				String[] arrKey = arr[i].split("=");
				json.put(arrKey[0], arr[i].substring(arrKey[0].length() + 1));
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		return json;
	}

	/**
	 * Returns text from after tag up to the next eTag, e.g. "9000" for "resultStatus=9000;memo"
	 * with eTag ";memo", or the rest when eTag is null; null if eTag is not found, and src itself
	 * if substring throws.
	 */
	private String getContent(String src, String tag,String eTag) {
		String content = src;
		
		int begin = src.indexOf(tag);
		begin +=tag.length();
		try {
			if (null != eTag) {
				int end = src.indexOf(eTag, begin);
				if (end == -1)				{
					return null;
				}
				content = src.substring(begin, end);
			} else {
				content = src.substring(begin);
			}
		} catch (Exception  e) {
			LogUtils.printExceptionStackTrace(e);
		} 
		
		return content;
	}
	
	public Result(String result) {
		this.mResult = result;
	}
}
