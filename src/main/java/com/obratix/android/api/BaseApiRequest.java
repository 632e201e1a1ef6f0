/*
 * Sends one API call across an ordered list of hosts, moving to later hosts when a send fails.
 * Subclasses supply sendUrl for a single URL, and the request methods choose the host with
 * SdkConfig.selectHost and record the switch with updateDomain. On a network error,
 * findReachableUrl probes the remaining hosts with HEAD requests and the method recurses at the
 * first host that answers 200. A success at a non-zero index reorders that api group's hosts in
 * SdkConfig, and error code 600000 reloads the config and resends once. urlList, the domain fields
 * and requestLimiter are per-instance state shared by every call on the same object, so the first
 * call that passes a list fixes urlList and later calls reuse it.
 */
package com.obratix.android.api;

import android.net.Uri;
import android.text.TextUtils;

import com.obratix.android.api.asynchttp.HttpManager;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.UriUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

public abstract class BaseApiRequest {

    /**
     * Performs one request to the given full URL and returns its result. An HttpException or
     * IOException makes the request methods move to another host, while an ObraTixExceptionCode
     * goes through the code-based handling (fuse, flow limit, -10001, 600000, -500).
     */
    public abstract Object sendUrl(String url) throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * HEAD client built once per instance with SdkConfig's head timeouts; only findReachableUrl
     * uses it to probe hosts.
     */
    private HttpClient headClient;
    /**
     * Caller's host list, stored by the first request that passes a non-null list; while it stays
     * null, the rotate, move-to-front and updateDomain steps do nothing.
     */
    private LinkedList urlList;
    /**
     * Per-instance limiter: isNotBlocked gates the fused request methods, isEnabled stops probing,
     * and recordCall counts each HEAD probe.
     */
    private ApiAvailabilityChecker requestLimiter = new ApiAvailabilityChecker();

    public BaseApiRequest() {
        headClient = HttpManager.createHeadClient(
                SdkConfig.headConnectTimeout, SdkConfig.headSoTimeout);
    }

    /** 记录本次的链路信息 */
    private String originalDomain = "";
    /**
     * Host of the URL at the index currently being tried; appendDomainParams sends it together
     * with originalDomain and domainSwitchCount.
     */
    private String domain = "";
    /**
     * Index of the host last tried, so 0 means the first host.
     */
    private int domainSwitchCount = 0;

    /**
     * @param retry
     *            请求的第几个域名
     * @param list
     *            请求的域名列表
     * @param apiName
     *            请求的api 来区分熔断
     */
    public Object requestWithFallback(int retry, LinkedList list, String apiName) {
        // Starts with retryNum 0, so the single config-reload resend for code 600000 is still
        // available.
        return requestWithFallbackRetry(retry, list, apiName, 0);
    }

    /**
     * Request with fallback and retry.
     *
     * Handles SDK config error code 600000 by reloading config and retrying
     * the current request once before fallback.
     *
     * @param retry    请求的第几个域名
     * @param list     请求的域名列表
     * @param apiName  请求的api 来区分熔断
     * @param retryNum 当前重试次数
     */
    @SneakyThrows
    public Object requestWithFallbackRetry(int retry, LinkedList list, String apiName, int retryNum) {
        /** 当前api是否被熔断 */
        if (!requestLimiter.isNotBlocked(apiName)) {
            // A blocked api fails here before any host is selected or any probe is counted.
            throw new ObraTixExceptionCode("网络繁忙,请稍候重试");
        }
        // On the first call the caller's list is kept in urlList and the method works on a copy
        // from SdkConfig; recursive calls pass that copy back, and because urlList is already set,
        // no further copy is made.
        if (urlList == null && list != null) {
            urlList = list;
            list = SdkConfig.getInstance().copyList(list);
        }
        // The group decides which host ordering SdkConfig selects from and rotates.
        String apiGroup = resolveApiGroup(apiName);
        if (retry < list.size()) {
            String url = SdkConfig.getInstance().selectHost(list, retry, apiGroup, true);
            // Recorded before sendUrl runs, so the domain fields describe the host being tried.
            updateDomain(retry, list);
            try {
                Object object = sendUrl(url);
                // A success at a backup index (retry > 0) tells SdkConfig to rotate the hosts for
                // this group; a success on the first host leaves the order unchanged.
                rotateIfBackup(retry, list, apiGroup);
                return object;
            } catch (HttpException | IOException e) {
                retry++;
                if (retry < list.size()) {
                    // Example: with three hosts and a failure at index 0, hosts 1 and 2 are probed
                    // with HEAD; if host 1 answers 200 the call recurses at index 1, and if
                    // neither does, findReachableUrl returns 3 and the error below is thrown.
                    int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                    if(reachIndex < list.size()){
                        // retryNum is passed unchanged, so a network fallback does not use up the
                        // single config-reload resend.
                        return requestWithFallbackRetry(reachIndex, list, apiName, retryNum);
                    }
                }
                LogUtils.printExceptionStackTrace(e);
                // Network failures leave this method as ObraTixExceptionCode with a fixed message;
                // the original exception is only logged.
                throw new ObraTixExceptionCode("请检查网络");
            } catch (ObraTixExceptionCode e) {
                /** 熔断 流量控制 直接返回 */
                if (e.mCode == ObraTixExceptionCode.E_CODE_FUSE
                        || e.mCode == ObraTixExceptionCode.E_CODE_LIMIT_FLOW) {
                    // Fuse and flow-limit codes skip both the host rotation and the config reload.
                    throw e;
                }
                /** -10001 不参与轮询 */
                if (e.mCode != -10001) {
                    // For host ordering, any other error code is treated the same as a success, so
                    // a backup host still gets rotated.
                    rotateIfBackup(retry, list, apiGroup);
                }
                /** Config error code 600000: try reloading config and retry current request */
                if (e.mCode == 600000 && retryNum < 1) {
                    // Applies the config carried in the exception, then resends to the same URL.
                    ObraTixApi.sdkConfig.applyConfigWithoutCache(e.newConfig);
                    try {
                        // An ObraTixExceptionCode from this resend is not caught here and
                        // propagates to the caller.
                        return sendUrl(url);
                    } catch (HttpException | IOException e1) {
                        retry++;
                        if (retry < list.size()) {
                            int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                            if(reachIndex < list.size()){
                                // retryNum + 1 stops a later 600000 from triggering another
                                // reload, because the check needs retryNum < 1.
                                return requestWithFallbackRetry(reachIndex, list, apiName, retryNum + 1);
                            }
                        }
                        LogUtils.printExceptionStackTrace(e);
                        throw new ObraTixExceptionCode("请检查网络");
                    }
                }
                // Any other code, or a 600000 after the reload has already been used, is rethrown
                // unchanged.
                throw e;
            }
        }
        // Reached only when retry is already at or past the list size, for example with an empty
        // list.
        return null;
    }

    /**
     * Maps an api name to the host group used by SdkConfig. For example, "gameInfocEvent" gives
     * "gameInfoc", "queryorder" gives "pay", and an unlisted name such as "share" gives "base".
     */
    String resolveApiGroup(String apiName) {
        // The prefix test runs before the switch, so every name beginning with gameInfoc shares
        // one group.
        if (!TextUtils.isEmpty(apiName) && apiName.startsWith("gameInfoc")) {
            return "gameInfoc";
        }
        switch (apiName) {
            case "rsa":
            case "login":
            case "myinfo":
            case "refreshToken":
            case "renewToken":
            case "getnotice":
            case "logout":
            case "activate":
            case "callAuthenticate":
                return "login";
            case "order":
            case "queryorder":
            case "paypalVerify":
            case "verifyCoupon":
            case "getCoupon":
            case "payCondition":
                return "pay";
            case "getFreeUrl":
            case "SDKAppConfig":
                return "sdk_app_api";
            default:
                return "base";
        }
    }

    /**
     * Reorders hosts only after a backup host (index > 0) has answered and urlList has been set;
     * index 0 keeps the current order.
     */
    private void rotateIfBackup(int index, LinkedList list, String apiGroup) {
        if (index > 0 && urlList != null) {
            SdkConfig.getInstance().rotateHosts(list, index, apiGroup);
        }
    }

    /**
     * Entry point for requestWithGroupFallback, starting with retryNum 0.
     */
    public Object requestGroup(int retry, LinkedList list, String apiName) {
        return requestWithGroupFallback(retry, list, apiName, 0);
    }

    /**
     * Passes retryNum 0 and the caller's backup URL; a non-empty backup URL is sent instead of
     * trying the host list.
     */
    public Object requestWithBackupUrl(int retry, LinkedList list, String apiName, String backupUrl) {
        return requestWithBackupUrlRetry(retry, list, apiName, 0, backupUrl);
    }

    @SneakyThrows
    private Object requestWithBackupUrlRetry(int retry, LinkedList list, String apiName, int retryNum, String backupUrl) {
        // Unlike requestWithFallbackRetry, a blocked api here throws HttpException, not
        // ObraTixExceptionCode.
        if (!requestLimiter.isNotBlocked(apiName)) {
            throw new HttpException("网络繁忙,请稍候重试");
        }
        // A non-empty backupUrl bypasses host selection, domain tracking, rotation and all the
        // handling below, so its result or exception goes straight to the caller.
        if (!TextUtils.isEmpty(backupUrl)) {
            return sendUrl(backupUrl);
        }
        if (urlList == null && list != null) {
            urlList = list;
            list = SdkConfig.getInstance().copyList(list);
        }
        String apiGroup = resolveApiGroup(apiName);
        if (retry < list.size()) {
            String url = SdkConfig.getInstance().selectHost(list, retry, apiGroup, true);
            updateDomain(retry, list);
            try {
                Object object = sendUrl(url);
                rotateIfBackup(retry, list, apiGroup);
                // markConfigLoaded runs here on success and below when network fallback runs out
                // or a code is rethrown; the fuse and flow-limit, backup-URL and reload-resend
                // returns skip it.
                SdkConfig.markConfigLoaded(apiName);
                return object;
            } catch (HttpException | IOException e) {
                retry++;
                if (retry < list.size()) {
                    int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                    if(reachIndex < list.size()){
                        return requestWithBackupUrlRetry(reachIndex, list, apiName, retryNum, null);
                    }
                }
                SdkConfig.markConfigLoaded(apiName);
                // Unlike requestWithFallbackRetry, the raw HttpException or IOException is
                // rethrown.
                throw e;
            } catch (ObraTixExceptionCode e) {
                /** 返回 -500 进行跳转 */
                if (e.mCode == -500 && !TextUtils.isEmpty(e.backUpUrl)) {
                    // Code -500 with a backup URL re-enters with that URL, so the next send goes
                    // to it directly; an error from that send is not handled by this catch.
                    return requestWithBackupUrlRetry(retry, list, apiName, retryNum, e.backUpUrl);
                }
                /** 熔断 流量控制 直接返回 */
                if (e.mCode == ObraTixExceptionCode.E_CODE_FUSE
                        || e.mCode == ObraTixExceptionCode.E_CODE_LIMIT_FLOW) {
                    throw e;
                }
                /** -10001 不参与轮询 */
                if (e.mCode != -10001) {
                    rotateIfBackup(retry, list, apiGroup);
                }
                /** Config error code 600000: try reloading config and retry current request */
                if (e.mCode == 600000 && retryNum < 1) {
                    ObraTixApi.sdkConfig.applyConfigWithoutCache(e.newConfig);
                    try {
                        return sendUrl(url);
                    } catch (HttpException | IOException e1) {
                        retry++;
                        if (retry < list.size()) {
                            int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                            if(reachIndex < list.size()){
                                // retryNum + 1 blocks a second config reload on the host reached
                                // by probing.
                                return requestWithBackupUrlRetry(reachIndex, list, apiName, retryNum + 1, null);
                            }
                        }
                        LogUtils.printExceptionStackTrace(e);
                        SdkConfig.markConfigLoaded(apiName);
                        throw new ObraTixExceptionCode("请检查网络");
                    }
                }
                SdkConfig.markConfigLoaded(apiName);
                throw e;
            }
        }
        return null;
    }

    /**
     * Same host fallback as requestWithBackupUrlRetry but without the backup-URL path: a blocked
     * api throws HttpException, exhausted network fallback rethrows the raw exception, and
     * markConfigLoaded runs on success and on final failures.
     */
    @SneakyThrows
    public Object requestWithGroupFallback(int retry, LinkedList list, String apiName, int retryNum) {
        /** 当前api是否被熔断 */
        if (!requestLimiter.isNotBlocked(apiName)) {
            throw new HttpException("网络繁忙,请稍候重试");
        }
        if (urlList == null && list != null) {
            urlList = list;
            list = SdkConfig.getInstance().copyList(list);
        }
        String apiGroup = resolveApiGroup(apiName);
        if (retry < list.size()) {
            String url = SdkConfig.getInstance().selectHost(list, retry, apiGroup, true);
            updateDomain(retry, list);
            try {
                Object object = sendUrl(url);
                rotateIfBackup(retry, list, apiGroup);
                SdkConfig.markConfigLoaded(apiName);
                return object;
            } catch (HttpException | IOException e) {
                retry++;
                if (retry < list.size()) {
                    int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                    if(reachIndex < list.size()){
                        // Recurses at the index that answered the HEAD probe, not simply at the
                        // next index.
                        return requestWithGroupFallback(reachIndex, list, apiName, retryNum);
                    }
                }
                SdkConfig.markConfigLoaded(apiName);
                throw e;
            } catch (ObraTixExceptionCode e) {
                /** 熔断 流量控制 直接返回 */
                if (e.mCode == ObraTixExceptionCode.E_CODE_FUSE
                        || e.mCode == ObraTixExceptionCode.E_CODE_LIMIT_FLOW) {
                    throw e;
                }
                /** -10001 不参与轮询 */
                if (e.mCode != -10001) {
                    rotateIfBackup(retry, list, apiGroup);
                }
                /** Config error code 600000: try reloading config and retry current request */
                if (e.mCode == 600000 && retryNum < 1) {
                    ObraTixApi.sdkConfig.applyConfigWithoutCache(e.newConfig);
                    try {
                        return sendUrl(url);
                    } catch (HttpException | IOException e1) {
                        retry++;
                        if (retry < list.size()) {
                            int reachIndex = findReachableUrl(list, retry, apiName, apiGroup);
                            if(reachIndex < list.size()){
                                return requestWithGroupFallback(reachIndex, list, apiName, retryNum + 1);
                            }
                        }
                        LogUtils.printExceptionStackTrace(e);
                        SdkConfig.markConfigLoaded(apiName);
                        throw new ObraTixExceptionCode("请检查网络");
                    }
                }
                SdkConfig.markConfigLoaded(apiName);
                throw e;
            }
        }
        return null;
    }

    /**
     * Walks the host list with no limiter check and no HEAD probing. A network failure retries at
     * the next index: with three hosts, a failure at 0 tries 1, then 2, then rethrows the last
     * exception.
     */
    public Object requestWithoutFuse(int retry, LinkedList list, String apiName, int retryNum)
            throws ObraTixExceptionCode, HttpException, IOException {
        if (urlList == null && list != null) {
            urlList = list;
            list = SdkConfig.getInstance().copyList(list);
        }
        String apiGroup = resolveApiGroup(apiName);
        if (retry < list.size()) {
            String url = SdkConfig.getInstance().selectHost(list, retry, apiGroup, false);
            updateDomain(retry, list);
            try {
                Object object = sendUrl(url);
                if (retry > 0 && urlList != null) {
                    // A success on a backup host moves that URL to the front of its group, where
                    // the fused methods rotate instead.
                    SdkConfig.getInstance().moveHostToFront(list, url, apiGroup);
                }
                return object;
            } catch (HttpException | IOException e) {
                retry++;
                if (retry < list.size()) {
                    return requestWithoutFuse(retry, list, apiName, retryNum);
                }
                throw e;
            } catch (ObraTixExceptionCode e) {
                /** -10001 不参与轮询 */
                if (e.mCode != -10001 && retry > 0 && urlList != null) {
                    // Error codes other than -10001 from a backup host also move it to the front,
                    // matching the success path.
                    SdkConfig.getInstance().moveHostToFront(list, url, apiGroup);
                }
                /** Config error code 600000: try reloading config and retry current request */
                if (e.mCode == 600000 && retryNum < 1) {
                    ObraTixApi.sdkConfig.applyConfigWithoutCache(e.newConfig);
                    try {
                        return sendUrl(url);
                    } catch (HttpException | IOException e1) {
                        retry++;
                        if (retry < list.size()) {
                            // Continues at the next index with retryNum + 1, so no second reload
                            // can follow.
                            return requestWithoutFuse(retry, list, apiName, retryNum + 1);
                        }
                        LogUtils.printExceptionStackTrace(e);
                        throw new ObraTixExceptionCode("请检查网络");
                    }
                }
                throw e;
            }
        }
        return null;
    }

    /**
     * 更新domain
     */
    public void updateDomain(int retry, LinkedList list) {
        // Example: with list [a, b, c] and retry 2, originalDomain becomes b's host, domain
        // becomes c's host and the count becomes 2. Retry 0 sets only domain and a count of 0,
        // leaving originalDomain from an earlier switch or its initial empty string.
        if (retry > 0 && urlList != null) {
            originalDomain = UriUtils.getHostFromUrl((String) list.get(retry - 1));
            domain = UriUtils.getHostFromUrl((String) list.get(retry));
            domainSwitchCount = retry;
        } else if (retry == 0 && urlList != null) {
            domain = UriUtils.getHostFromUrl((String) list.get(retry));
            domainSwitchCount =  retry;
        }
    }

    /**
     * 添加参数
     */
    public void appendDomainParams(Map map) {
        // Uses the values last set by updateDomain; the count is sent as text, for example "2".
        map.put("original_domain", originalDomain);
        map.put("domain", domain);
        map.put("domain_switch_count", String.valueOf(domainSwitchCount));
    }

    /**
     * 从 retry 开始探测可用的域名
     * @return 可用域名的下标, 都不可用时返回列表长度
     */
    public int findReachableUrl(LinkedList list, int retry, String apiName, String apiGroup){
        int listSize = list.size();
        boolean isReachable = false;
        HttpHead head = null;
        String url = null;
        HttpResponse httpResponse = null;
        while(retry < listSize && !isReachable){
            /** 被熔断了 */
            if (!requestLimiter.isEnabled(apiName)) {
                // Once the limiter disables the api, jumping to listSize ends probing and reports
                // that no host is usable.
                retry = listSize;
            }else {
                url = buildVerifyChannelUrl((String) list.get(retry), apiGroup);
                head = new HttpHead(url);
                try {
                    httpResponse = headClient.execute(head);
                    // Only status 200 counts as reachable; any other status, or an IOException,
                    // moves on to the next index.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // reachable
                        isReachable = true;
                    }
                } catch (IOException e) {
                    // 不可达, 继续探测下一个
                }
                // The index advances and a call is recorded for every probe, including the one
                // that succeeds.
                retry++;
                requestLimiter.recordCall();
            }
        }
        if(isReachable){
            // Undoes the final increment so the result points at the host that answered. Starting
            // at 1 with host 2 answering 200, retry goes 1, 2, 3 and the method returns 2.
            retry--;
        }
        return retry;
    }

    /**
     * Keeps the host's scheme and authority and replaces its path with the verify_channel
     * endpoint; the sdk_app_api group uses /api/verify_channel, and every other group uses
     * /api/client/verify_channel.
     */
    private String buildVerifyChannelUrl(String host, String apiGroup) {
        Uri.Builder builder = Uri.parse(host).buildUpon();
        if (TextUtils.equals("sdk_app_api", apiGroup)) {
            builder.path("/api/verify_channel");
        } else {
            builder.path("/api/client/verify_channel");
        }
        return builder.build().toString();
    }

}
