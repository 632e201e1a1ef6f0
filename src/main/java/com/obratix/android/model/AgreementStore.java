/*
 * Records, per key, whether the user agreed to a license, all inside a single entry of this
 * BaseSecureCache. Every agreement lives in one serialized Map<String, Boolean> under
 * AGREE_LICENSE_INFO. Each write therefore deserializes the whole map, updates one key and writes
 * the map back. Reads deserialize the map and look up the key.
 */
package com.obratix.android.model;

import android.content.Context;

import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SerializeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地用于保存用户是否阅读过协议
 *
 */
public class AgreementStore extends BaseSecureCache {

    public static final String AGREE_LICENSE_INFO = "agree_license_info";


    public AgreementStore(Context context) {
        super(context, AGREE_LICENSE_INFO, false);
    }

    /**
     * 设置是否同意过协议
     *
     * @param bytesUrl 需要保存的key
     * @param isAgree  是否同意过协议
     */
    public void setAgreed(String bytesUrl, boolean isAgree) {
        // The class-wide lock stops two concurrent writes from reading the same old map, which
        // would make one of them lose the other's key. Reads take no lock.
        synchronized (AgreementStore.class) {
            String bytes = get(AGREE_LICENSE_INFO);
            Map<String, Boolean> infos = (Map<String, Boolean>) SerializeUtils.deserialize(bytes);
            // A null deserialization result starts an empty map, which is then saved with this one
            // entry.
            if (infos == null) {
                infos = new HashMap<String, Boolean>();
            }

            infos.put(bytesUrl, isAgree);
            put(AGREE_LICENSE_INFO, SerializeUtils.serialize(infos));
        }

    }

    /**
     * 判断是否有此记录
     */
    public boolean hasAgreeRecord(String url) {
        String bytes = get(AGREE_LICENSE_INFO);
        Map<String, Boolean> infos = (Map<String, Boolean>) SerializeUtils
                .deserialize(bytes);
        if (infos == null) {
            return false;
        }
        // This tells a stored false apart from no record at all.
        return infos.containsKey(url);
    }

    /**
     * 是否已经同意过某协议
     *
     * @param bytesUrl 需要查询的协议
     * @return 返回是否同意过
     */
    public boolean isAgreed(String bytesUrl) {
        try {
            String bytes = get(AGREE_LICENSE_INFO);
            Map<String, Boolean> infos = (Map<String, Boolean>) SerializeUtils
                    .deserialize(bytes);
            if (infos == null) {
                return false;
            }
            // Checked first so that infos.get never returns null into the boolean unboxing. Note
            // that it deserializes the map a second time.
            if (!hasAgreeRecord(bytesUrl)) {
                return false;
            }

            return infos.get(bytesUrl);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return false;
    }

}
