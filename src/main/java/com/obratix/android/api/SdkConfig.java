/*
 * Holds the SDK's runtime settings and ordered server host lists for five request groups: base,
 * login, pay, app API and infoc. Each group except infoc has an HTTP list and an HTTPS list, and a
 * switch field chooses between them. Settings arrive as JSON through applyConfig,
 * applySwitchConfig and applyFreeFlowConfig, which set fields and add hosts. The first two also
 * write the raw JSON to private files, which loadConfigFile and loadSwitchConfig read back and
 * reapply. selectHost, rotateHosts and moveHostToFront reorder a caller's host list and copy that
 * order into the group's shared list, holding the lock object that also guards host additions. A
 * server clock offset lets timestamps be given in server time.
 */
package com.obratix.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig {

	private static final String CONFIG_FILE = "obratix-config.ini";
	private static final String SWITCH_CONFIG_FILE = "obratix-switch-config.ini";
	/**
	 * Default base host order. Each instance copies it into its own LinkedList through toHostList,
	 * so reordering the lists leaves these arrays untouched.
	 */
	public static String[] defaultHttpBaseHosts = { "http://" + "alpha.example",
			"http://" + "bravo.example", "http://" + "charlie.example" };
	public static String[] defaultHttpsBaseHosts = {
			"https://" + "alpha.example",
			"https://" + "bravo.example",
			"https://" + "charlie.example" 
			};
	/**
	 * Per-instance working list. applyConfig appends configured hosts to it, and applyHostOrder
	 * rewrites its order in place.
	 */
	private LinkedList baseHttpHosts = toHostList(defaultHttpBaseHosts);
	private LinkedList baseHttpsHosts = toHostList(defaultHttpsBaseHosts);

	/**
	 * Host fields in the config are comma-separated; "a,,b" splits to a, an empty entry and b, and
	 * toHostList drops the empty one.
	 */
	private static final String hostSplitor = ",";

	// login (s)
	private static final String[] defaultLoginHttpHosts = {
			"http://" + "bravo.example",
			"http://" + "charlie.example",
			"http://" + "alpha.example",
	};
	private static final String[] defaultLoginHttpsHosts = {
			"https://" + "bravo.example",
			"https://" + "charlie.example",
			"https://" + "alpha.example"
	};
	private LinkedList loginHttpHosts = toHostList(defaultLoginHttpHosts);
	private LinkedList loginHttpsHosts = toHostList(defaultLoginHttpsHosts);
	// login (e)

	// pay (s)
	private static final String[] defaultPayHttpHosts = {
			"http://" + "delta.example",
			"http://" + "echo.example",
			"http://" + "alpha.example",
	};
	private static final String[] defaultPayHttpsHosts = {
			"https://" + "delta.example",
			"https://" + "echo.example",
			"https://" + "alpha.example",
	};
	private LinkedList payHttpHosts = toHostList(defaultPayHttpHosts);
	private LinkedList payHttpsHosts = toHostList(defaultPayHttpsHosts);
	// pay (e)

	// appapi (s)
	private static final String[] defaultAppApiHttpHosts = {
			"http://" + "foxtrot.example",
			"http://" + "golf.example",
	};
	private static final String[] defaultAppApiHttpsHosts = {
			"https://" + "foxtrot.example",
			"https://" + "golf.example",
	};
	private LinkedList appApiHttpHosts = toHostList(defaultAppApiHttpHosts);
	private LinkedList appApiHttpsHosts = toHostList(defaultAppApiHttpsHosts);
	// appapi (e)

	// infoc (s)
	public static final String[] defaultInfocHosts = { "http://" + "hotel.example" };
	public LinkedList infocHosts = toHostList(defaultInfocHosts);
	// infoc (e)

	private static final String[] NO_HOSTS = {};

	/**
	 * Starts at 1; applySwitchConfig replaces it from guest_update_realname_verified, which also
	 * defaults to 1.
	 */
	private int guestUpdateRealnameVerified = 1;

	/**
	 * Builds a copy of hosts with host moved to its head, then applies that order to the group's
	 * shared list. For hosts [A,B,C] and host C the copy is [C,A,B]. A host absent from hosts is
	 * simply added at the front, and an unknown group name falls back to the base list.
	 */
	public void moveHostToFront(LinkedList hosts, String host, String group) {
		synchronized (lock) {
			LinkedList groupList = null;
			switch (group) {
			case "login":
				groupList = getLoginHosts();
				break;
			case "gameInfoc":
				groupList = getInfocHosts();
				break;
			case "sdk_app_api":
				groupList = getAppApiHosts();
				break;
			case "pay":
				groupList = getPayHosts();
				break;
			case "base":
			default:
				groupList = getBaseHosts();
				break;
			}
			// Works on a copy, so the caller's list is not changed here; only groupList is
			// rewritten.
			LinkedList _hosts = new LinkedList(hosts);
			_hosts.remove(host);
			_hosts.addFirst(host);
			applyHostOrder(groupList, _hosts);
		}
	}

	public LinkedList copyList(LinkedList list) {
		synchronized (lock) {
			return new LinkedList(list);
		}

	}

	/**
	 * @param selectIndex
	 *            selectIndex<hosts.lenth 如果selectIndex之后的IP与原队列相同，将按照原队列顺序重设
	 *            selectIndex之前的uri不改变顺序
	 */
	public String selectHost(LinkedList hosts, int selectIndex, String group, boolean reverse) {
		// Sorts the tail of the caller's list, in place, by each entry's position in the group
		// list, then returns the entry at selectIndex. With group [A,B,C,D], hosts [C,D,B,A] and
		// selectIndex 1, the tail [D,B,A] becomes [A,B,D], hosts becomes [C,A,B,D], and A is
		// returned. selectIndex must be below hosts.size(), or get throws.
		synchronized (lock) {
			LinkedList groupList = null;
			switch (group) {
			case "login":
				groupList = getLoginHosts();
				break;
			case "gameInfoc":
				groupList = getInfocHosts();
				break;
			case "sdk_app_api":
				groupList = getAppApiHosts();
				break;
			case "pay":
				groupList = getPayHosts();
				break;
			case "base":
			default:
				groupList = getBaseHosts();
				break;
			}

			int length = hosts.size();
			// At index 0 the reverse flag is ignored, so the whole list is sorted.
			reverse = selectIndex == 0 ? false : reverse;
			// reverse leaves the entry at selectIndex itself out of the sorted tail. In the
			// example above the tail becomes [B,A] sorted to [A,B], hosts becomes [C,D,A,B], and D
			// is returned. A tail shorter than two entries is not touched.
			length = reverse ? length - selectIndex - 1 : length - selectIndex;
			if (length >= 2) {
				int[] hostIndexes = new int[length];
				int index = hosts.size() - length;

				for (int i = index; i < hosts.size(); i++) {
					// Any tail entry missing from the group list stops the reorder, and the
					// current entry at selectIndex is returned.
					hostIndexes[i - index] = groupList.indexOf(hosts.get(i));
					if (hostIndexes[i - index] == -1) {
						return (String) hosts.get(selectIndex);
					}
				}
				Arrays.sort(hostIndexes);
				for (int i = index; i < hosts.size(); i++) {
					// Adding at i and then removing at i+1 replaces the element at i with the next
					// host in group order.
					hosts.add(i, groupList.get(hostIndexes[i - index]));
					hosts.remove(i + 1);
				}
			}
			return (String) hosts.get(selectIndex);
		}
	}

	/**
	 * Moves the first rotateCount hosts of a copy to its end and applies that order to the group
	 * list; [A,B,C] with a count of 1 gives [B,C,A]. rotateCount must not exceed hosts.size(), or
	 * get throws IndexOutOfBoundsException.
	 */
	public void rotateHosts(LinkedList hosts, int rotateCount, String group) {
		synchronized (lock) {
			LinkedList rotateData = new LinkedList();
			LinkedList groupList = null;
			switch (group) {
			case "login":
				groupList = getLoginHosts();
				break;
			case "gameInfoc":
				groupList = getInfocHosts();
				break;
			case "pay":
				groupList = getPayHosts();
				break;
			case "sdk_app_api":
				groupList = getAppApiHosts();
				break;
			case "base":
			default:
				groupList = getBaseHosts();
				break;
			}
			LinkedList _host = new LinkedList(hosts);
			for (int i = 0; i < rotateCount; i++) {
				rotateData.add(_host.get(i));
			}
			// removeAll drops every occurrence of the moved values, so addAll leaves each one only
			// once, at the end.
			_host.removeAll(rotateData);
			_host.addAll(rotateData);
			applyHostOrder(groupList, _host);
		}
	}

	/**
	 * Reorders baseHosts in place to follow hosts, but only when every entry of hosts is already
	 * in baseHosts; otherwise it returns without change. It takes no lock itself, and every caller
	 * shown holds lock around the call.
	 */
	private void applyHostOrder(LinkedList baseHosts, LinkedList hosts) {
		if (hosts == null || hosts.size() == 0 || baseHosts == null) {
			return;
		}
		for (String host : (LinkedList<String>) hosts) {
			if (!baseHosts.contains(host)) {
				return;
			}
		}
		int baseSize = baseHosts.size();
		int size = hosts.size();
		// If the sizes are equal, the contents are replaced outright. Otherwise the slots of
		// baseHosts that hold any entry of hosts are refilled in hosts' order. For base [A,B,C,D]
		// and hosts [C,A], slots 0 and 2 are refilled, giving [C,B,A,D].
		if (size == baseSize) {
			baseHosts.clear();
			baseHosts.addAll(hosts);
		} else if (size == 1) {
		    // 只有一个地址时，把它移到队首
			String firstHost = (String) hosts.get(0);
			// Inserting at 0 shifts the host's old entry to firstHostIndex+1, which is then
			// removed. Base [A,B,C] with host C becomes [C,A,B].
			int firstHostIndex = baseHosts.indexOf(firstHost);
			baseHosts.add(0, firstHost);
			baseHosts.remove(firstHostIndex + 1);
		} else {
			int index = 0;
			for (int i = 0; i < baseSize; i++) {
				if (hosts.contains(baseHosts.get(i))) {
					if (index < size) {
						baseHosts.add(i, hosts.get(index++));
						baseHosts.remove(i + 1);
					}
				}
			}
		}
	}

	public static SdkConfig instance;
	/**
	 * Guards host-list reorders, copies and additions.
	 */
	Object lock = new Object();

	/**
	 * Creates the shared instance on first call, with httpsSwitch set to 0.
	 */
	public static SdkConfig getInstance() {
		if (instance == null) {
			instance = new SdkConfig(0);
		}
		return instance;
	}

	public SdkConfig(int httpsSwitch) {
		// Field initializers run before the constructor body, so this value replaces the field
		// default of 1. The shared instance therefore starts with HTTPS off until a config sets
		// config_https.
		this.httpsSwitch = httpsSwitch;
	}

	public static long serverTimeOffset = 0;// 时间差,正数为本地比服务器快,反之则慢

	/**
	 * For a local clock of 1000500 and a server timestamp of 1000000, the offset is 500. A missing
	 * or non-numeric timestamp leaves the previous offset in place.
	 */
	public void syncServerTime(JSONObject jo) {
		try {
			long serverTime = jo.getLong("timestamp");
			serverTimeOffset = System.currentTimeMillis() - serverTime;
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * With an offset of 500 and a local clock of 1000500, this returns 1000000.
	 */
	public static long getCurrentServerTime() {
		return System.currentTimeMillis() - serverTimeOffset;
	}

	/**
	 * Reads the file written by saveConfigFile, joining its lines with no separator, and reapplies
	 * it. Because a context is passed, applyConfig writes the same JSON back. A missing file is
	 * ignored silently, so a first run keeps the defaults.
	 */
	public void loadConfigFile(Context context) {
		String filename = CONFIG_FILE;
		try {
			FileInputStream inStream = context.openFileInput(filename);
			InputStreamReader inputStreamReader = null;
			inputStreamReader = new InputStreamReader(inStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			inStream.close();
			JSONObject jsonObject = new JSONObject(sb.toString());
			applyConfig(jsonObject, context);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	public void setBaseHttpHosts(LinkedList baseHosts) {
		this.baseHttpHosts = baseHosts;
	}

	public void saveConfigFile(Context context, String saveContent) {
		String filename = CONFIG_FILE;
		try {
			// MODE_PRIVATE replaces any earlier file rather than appending to it.
			FileOutputStream outputStream = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			outputStream.write(saveContent.getBytes("UTF-8"));
			outputStream.close();
		} catch (FileNotFoundException e) {
			// 文件末找到
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * Absent keys fall back to the opt defaults. So a missing config_https turns base HTTPS off,
	 * while missing login and pay switches turn HTTPS on for those groups. Base hosts are appended
	 * after the existing ones, but login, pay and infoc hosts are put at the head of their lists.
	 */
	public void applyConfig(JSONObject jsonObject, Context context) {
		int config_https = jsonObject.optInt("config_https", 0);
		String baseHttpHosts = jsonObject.optString("http_list");
		String baseHttpsHosts = jsonObject.optString("https_list");
		int config_waterMark = jsonObject.optInt("config_waterMark", 0);
		int config_dns = jsonObject.optInt("config_dns", 1);
		// These two read as 0 when the key is missing, which clears the flag; values other than 0
		// and 1 leave the flag as it was.
		int config_realname = jsonObject.optInt("config_realname");
		int config_login_realname = jsonObject.optInt("config_login_realname");
		int config_agreement_status = jsonObject.optInt("agreement_status", 0);
		// gameName and cpName are static, so setting them here affects every instance.
		gameName = jsonObject.optString("game_name");
		cpName = jsonObject.optString("cp_name");
		touristRegisterEnabled = jsonObject.optInt("config_tourist_register", 1);
		namePwdRegisterEnabled = jsonObject.optInt("config_namepwd_register", 1);
		loginHttpsSwitch = jsonObject.optInt("config_login_android_https", 1);
		payHttpsSwitch = jsonObject.optInt("config_pay_android_https", 1);
		setHttpsSwitch(config_https);
		if (baseHttpHosts != null) {
			// An empty http_list splits to one empty string, which toHostList drops, so no host is
			// added.
			LinkedList baseHosts = toHostList(baseHttpHosts.split(hostSplitor));
			if (baseHosts != null && baseHosts.size() > 0) {
				this.addBaseHttpHosts(baseHosts);
			}
		}
		if (baseHttpsHosts != null) {
			LinkedList baseHosts = toHostList(baseHttpsHosts.split(hostSplitor));
			if (baseHosts != null && baseHosts.size() > 0) {
				this.addBaseHttpsHosts(baseHosts);
			}
		}
		waterMark = config_waterMark;
		dnsSwitch = config_dns;
		if (config_realname == 0) {
			this.realnameEnabled = false;
		} else if (config_realname == 1) {
			this.realnameEnabled = true;
		}
		if (config_login_realname == 0) {
			this.loginRealnameEnabled = false;
		} else if (config_login_realname == 1) {
			this.loginRealnameEnabled = true;
		}
		// Any nonzero agreement_status counts as signed, and a missing key counts as 0.
		if (config_agreement_status == 0) {
			this.agreementSigned = false;
		} else {
			this.agreementSigned = true;
		}
		String loginHttpHost = jsonObject.optString("config_login_http");
		String loginHttpsHost = jsonObject.optString("config_login_https");
		if (!TextUtils.isEmpty(loginHttpHost)) {
			LinkedList loginHttpHosts = toHostList(loginHttpHost.split(hostSplitor));
			if (loginHttpHosts != null && loginHttpHosts.size() > 0) {
				prependHosts(loginHttpHosts, this.loginHttpHosts);
			}
		}
		if (!TextUtils.isEmpty(loginHttpsHost)) {
			LinkedList loginHttpsHosts = toHostList(loginHttpsHost.split(hostSplitor));
			if (loginHttpsHosts != null && loginHttpsHosts.size() > 0) {
				prependHosts(loginHttpsHosts, this.loginHttpsHosts);
			}
		}

		String infocHost = jsonObject.optString("config_gameinfoc");
		if (!TextUtils.isEmpty(infocHost)) {
			LinkedList infocHosts = toHostList(infocHost.split(hostSplitor));
			if (infocHosts != null && infocHosts.size() > 0) {
				prependHosts(infocHosts, this.infocHosts);
			}
		}

		String payHttpHost = jsonObject.optString("config_pay_http");
		String payHttpsHost = jsonObject.optString("config_pay_https");

		if (!TextUtils.isEmpty(payHttpHost)) {
			LinkedList payHttpHosts = toHostList(payHttpHost.split(hostSplitor));
			if (payHttpHosts != null && payHttpHosts.size() > 0) {
				prependHosts(payHttpHosts, this.payHttpHosts);
			}
		}
		if (!TextUtils.isEmpty(payHttpsHost)) {
			LinkedList payHttpsHosts = toHostList(payHttpsHost.split(hostSplitor));
			if (payHttpsHosts != null && payHttpsHosts.size() > 0) {
				prependHosts(payHttpsHosts, this.payHttpsHosts);
			}
		}

		// Saves only when a context is given; applyConfigWithoutCache passes null to apply the
		// settings without writing them.
		if (context != null) {
			saveConfigFile(context, jsonObject.toString());
		}
	}

	/**
	 * Walks hosts from last to first, removing any existing copy and then inserting at index 0, so
	 * the list ends up starting with hosts in their given order. Current [A,B] and hosts [C,A]
	 * give [C,A,B]. Empty entries are skipped.
	 */
	private void prependHosts(LinkedList hosts, LinkedList current) {
		if (hosts != null && hosts.size() > 0) {
			for (int i = hosts.size() - 1; i >= 0; i--) {
				String host = (String) hosts.get(i);
				if (!TextUtils.isEmpty(host)) {
					synchronized (lock) {
						if (current.contains(host)) {
							current.remove(host);
						}
						current.add(0, host);
					}
				}
			}
		}
	}

	// https config (s)
	public int httpsSwitch = 1;
	public int waterMark = 0;
	public int dnsSwitch = 1;
	public int touristRegisterEnabled = 1;
	public int namePwdRegisterEnabled = 1;
	public int loginHttpsSwitch = 1;
	public int payHttpsSwitch = 1;
	private boolean realnameEnabled = false;
	private boolean loginRealnameEnabled = false;


	public boolean agreementSigned;


	/**
	 * Only the value 1 enables HTTPS for the base group; any other value selects the HTTP list.
	 */
	public void setHttpsSwitch(int httpsSwitch) {
		this.httpsSwitch = httpsSwitch;
	}

	public String getHttpsFlag() {
		return isHttpsEnabled() ? "1" : "0";
	}

	public boolean isHttpsEnabled() {
		return httpsSwitch == 1;
	}

	/**
	 * Any nonzero value enables the watermark, unlike the other switches, which require exactly 1.
	 */
	public boolean isWaterMarkEnabled() {
		return waterMark != 0;
	}

	public boolean isLegacyMode() {
		return false;
	}

	public boolean isTouristRegisterEnabled() {
		return touristRegisterEnabled == 1;
	}

	public boolean isNamePwdRegisterEnabled() {
		return namePwdRegisterEnabled == 1;
	}

	// https config (e)

	// bilisdk (s)
	public static String gameName = "游戏名";
	public static String cpName = "CP名";
	// bilisdk (e)

	public static LinkedList toHostList(String[] array) {
		// Returns a new list of the non-null, non-empty entries in their order; null or empty
		// input gives an empty list, not null.
		LinkedList hosts = new LinkedList();
		if (array != null && array.length > 0) {
			int length = array.length;
			for (int i = 0; i < length; i++) {
				String host = array[i];
				if (host != null && host.length() > 0) {
					hosts.add(array[i]);
				}
			}
		}
		return hosts;
	}

	public LinkedList getBaseHosts() {
		// Returns the live list rather than a copy, so any change a caller makes shows up in later
		// selections; copyList takes a copy while holding the lock.
		return isHttpsEnabled() ? baseHttpsHosts : baseHttpHosts;
	}

	public LinkedList getBaseHttpHosts() {
		return baseHttpHosts;
	}

	/**
	 * Appends each non-empty host not yet in the list after the existing entries, so configured
	 * hosts never move ahead of the defaults.
	 */
	public void addBaseHttpHosts(LinkedList hosts) {
		if (hosts != null && hosts.size() > 0) {
			for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
				String host = (String) iterator.next();
				if (!TextUtils.isEmpty(host) && !baseHttpHosts.contains(host)) {
					synchronized (lock) {
						baseHttpHosts.add(host);
					}
				}
			}
		}
	}

	/**
	 * Same as addBaseHttpHosts, applied to the HTTPS base list.
	 */
	public void addBaseHttpsHosts(LinkedList hosts) {
		if (hosts != null && hosts.size() > 0) {
			for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
				String host = (String) iterator.next();
				if (!TextUtils.isEmpty(host) && !baseHttpsHosts.contains(host)) {
					synchronized (lock) {
						baseHttpsHosts.add(host);
					}
				}
			}
		}
	}

	public void applyConfigWithoutCache(JSONObject jsonObject) {
		applyConfig(jsonObject, null);
	}

	public boolean isRealnameEnabled() {
		return realnameEnabled;
	}

	public boolean isLoginRealnameEnabled() {
		return loginRealnameEnabled;
	}

	public boolean isAgreementSigned() {
		return agreementSigned;
	}

	public int getGuestUpdateRealnameVerified() {
		return guestUpdateRealnameVerified;
	}

	public LinkedList getLoginHosts() {
		// The login and pay switches are set by applyConfig independently of httpsSwitch, and only
		// the value 1 selects HTTPS.
		return loginHttpsSwitch == 1 ? loginHttpsHosts : loginHttpHosts;
	}

	public LinkedList getPayHosts() {
		return payHttpsSwitch == 1 ? payHttpsHosts : payHttpHosts;
	}

	public LinkedList getInfocHosts() {
		return infocHosts;
	}

	public static boolean configLoaded = false;

	public static void markConfigLoaded(String api) {
		// Only the api name "config" sets the flag; once set, nothing shown here clears it.
		if (TextUtils.equals("config", api)) {
			configLoaded = true;
		}
	}

	/**
	 * These static timeouts start at 1500 and 5000. applySwitchConfig replaces them and falls back
	 * to 1000 and 2000 when a key is missing.
	 */
	public static int headConnectTimeout = 1500;
	public static int headSoTimeout = 1500;
	public static int connectTimeout = 5000;
	public static int soTimeout = 5000;
	/**
	 * Starts empty; applySwitchConfig clears it and refills it.
	 */
	private LinkedList limitRequestUrls = SdkConfig.toHostList(NO_HOSTS);
	private static int userinfoSwitchCount = 1;
	private static int loginSwitchNocacheCount = -1;
	private static int loginSwitchCacheCount = -1;
	public static boolean captchaSkipOnce = false;
	public static String captchaUrl = null;

	public LinkedList getLimitRequestUrls() {
		return limitRequestUrls;
	}

	public int getUserinfoSwitchCount() {
		return userinfoSwitchCount;
	}

	public int getLoginSwitchNocacheCount() {
		return loginSwitchNocacheCount;
	}

	public int getLoginSwitchCacheCount() {
		return loginSwitchCacheCount;
	}

	/**
	 * Parses the switch JSON in two separate try blocks, so a failure in the switch and captcha
	 * part does not stop the channelConfig part. Inside a block, a JSONException stops at the
	 * failing getJSONObject: fields already assigned keep their new values and later ones keep
	 * their old ones. Afterwards the CDN code map is built from the same string, and the string is
	 * saved when a context is given.
	 */
	public void applySwitchConfig(String switchConfig, Context context) {
		if (!TextUtils.isEmpty(switchConfig)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(switchConfig);
				// getJSONObject throws when the switch section is missing, which skips every
				// assignment in this block.
				JSONObject jo = jsonObject.getJSONObject("switch");
				headConnectTimeout = jo.optInt("android_head_connect_timeout", 1000);
				headSoTimeout = jo.optInt("android_head_so_timeout", 1000);
				connectTimeout = jo.optInt("android_connect_timeout", 2000);
				soTimeout = jo.optInt("android_so_timeout", 2000);
				guestUpdateRealnameVerified = jo.optInt("guest_update_realname_verified",1);
				userinfoSwitchCount = jo.optInt("userinfo_switch_count", 1);
				loginSwitchCacheCount = jo.optInt("login_switch_cache_count", -1);
				loginSwitchNocacheCount = jo.optInt("login_switch_nocache_count", -1);

				JSONArray array = jo.optJSONArray("android_limit_request");
				// Cleared before the refill so an update replaces the whole list; a missing array
				// leaves it empty.
				limitRequestUrls.clear();
				for (int i = 0; array != null && i < array.length(); i++) {
					String url = array.optString(i);
					if (!TextUtils.isEmpty(url)) {
						limitRequestUrls.add(url);
					}
				}

				// optInt defaults to 0 here, so a missing key sets the value to 0 rather than back
				// to 5000, 1, 5000 or 0.
				configInitTimeout = jo.optInt("config_init_timeout");
				configInitSwitchTimes = jo.optInt("config_init_switch_times");
				configLoginTimeout = jo.optInt("config_login_timeout");
				configLoginSwitchTimes = jo.optInt("config_login_switch_times");
				// The captcha section is read last, so if it is missing only the captcha values
				// are skipped.
				jo = jsonObject.getJSONObject("captcha");
				int skipOnce = jo.optInt("android_skip_once_enable");
				// Only ever set to true; a later config with 0 does not clear it.
				if (skipOnce == 1) {
					captchaSkipOnce = true;
				}
				
				captchaUrl = jo.optString("captcha_url");
			} catch (JSONException e) {
				LogUtils.printExceptionStackTrace(e);
			}

			try {
				// jsonObject is still null only when the first parse threw, so this parse throws
				// again and ends in the catch below.
				if(jsonObject==null){
					jsonObject = new JSONObject(switchConfig);
				}
				JSONObject jo = jsonObject.getJSONObject("channelConfig");
				SdkConfig.readCache = jo.optBoolean("readCache");
				SdkConfig.channelVersion = jo.optString("version");
				jo = jo.getJSONObject("coverCache");
				// Takes the array keyed by the game id from the model package's SdkConfig and sets
				// coverCache when it lists that class's channel; coverCache is never reset to
				// false.
				JSONArray array = jo.optJSONArray(String.valueOf(com.obratix.android.model.SdkConfig.gameId));
				for(int i=0;array!=null&&i<array.length();i++){
					String entry = array.optString(i);
					if(TextUtils.equals(entry, com.obratix.android.model.SdkConfig.channel)){
						SdkConfig.coverCache=true;
						break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printExceptionStackTrace(e);
			}
			ObraTixExceptionCode.initCDNCodeMap(switchConfig);
			
		if (context != null) {
				saveSwitchConfig(context, switchConfig);
			}
		}
	}

	public void saveSwitchConfig(Context context, String saveContent) {
		// Empty content is not written, so an earlier saved file is kept.
		if (TextUtils.isEmpty(saveContent)) {
			return;
		}
		String filename = SWITCH_CONFIG_FILE;
		try {
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(saveContent.getBytes("UTF-8"));
			outputStream.close();
		} catch (FileNotFoundException e) {
			// 文件末找到
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * Parses the saved text and serializes it again, then applies it with a null context, so
	 * loading does not rewrite the file.
	 */
	public void loadSwitchConfig(Context context) {
		String filename = SWITCH_CONFIG_FILE;
		try {
			FileInputStream inStream = context.openFileInput(filename);
			InputStreamReader inputStreamReader = null;
			inputStreamReader = new InputStreamReader(inStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			inStream.close();
			JSONObject jsonObject = new JSONObject(sb.toString());
			String switchConfig = jsonObject.toString();
			applySwitchConfig(switchConfig, null);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * Static and shared by all instances; set only from the channelConfig section.
	 */
	private static boolean readCache = false;
	private static String channelVersion = "1.5.4";
	private static boolean coverCache = false;
	
	
	public boolean isCacheReadEnabled() {
		return readCache;
	}
	
	public String getChannelVersion() {
		return channelVersion;
	}
	
	public boolean isCoverCache() {
		return coverCache;
	}


	private static int freeFlowHttps = 1;

	/**
	 * Reads the data section. free_flow_android_https picks the app API list, and a missing key
	 * reads as 0, which means HTTP. The two host lists are put at the head of the app API lists.
	 * Any exception, including a missing data section, stops at that point, and later values stay
	 * as they were.
	 */
	public void applyFreeFlowConfig(String freeFlowConfig) {

		if (TextUtils.isEmpty(freeFlowConfig)) {
			return;
		}
		try {
			JSONObject ret = new JSONObject(freeFlowConfig);
			JSONObject data = ret.getJSONObject("data");
			freeFlowHttps = data.optInt("free_flow_android_https");
			String httpHost = data.optString("free_flow_http_list");
			String httpsHost = data.optString("free_flow_https_list");

			if (!TextUtils.isEmpty(httpHost)) {
				LinkedList httpHosts = toHostList(httpHost.split(hostSplitor));
				if (httpHosts != null && httpHosts.size() > 0) {
					prependHosts(httpHosts, this.appApiHttpHosts);
				}
			}
			if (!TextUtils.isEmpty(httpsHost)) {
				LinkedList httpsHosts = toHostList(httpsHost.split(hostSplitor));
				if (httpsHosts != null && httpsHosts.size() > 0) {
					prependHosts(httpsHosts, this.appApiHttpsHosts);

				}
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	public LinkedList getAppApiHosts() {
		// freeFlowHttps starts at 1, so the HTTPS list is used until a free-flow config changes
		// it.
		return freeFlowHttps == 1 ? appApiHttpsHosts : appApiHttpHosts;
	}

	// 配置文件请求及流量切换相关
	private static int configInitTimeout = 5000;
    private static int configInitSwitchTimes = 1;
    private static int configLoginTimeout = 5000;
    private static int configLoginSwitchTimes = 0;
    /**
     * The initial values hold until applySwitchConfig parses a switch section, which sets each of
     * these four from its key, or to 0 when the key is missing.
     */
    public int getConfigInitTimeout() {
        return configInitTimeout;
    }

    public int getConfigInitSwitchTimes() {
        return configInitSwitchTimes;
    }

    public int getConfigLoginTimeout() {
        return configLoginTimeout;
    }

    public int getConfigLoginSwitchTimes() {
        return configLoginSwitchTimes;
    }
}
