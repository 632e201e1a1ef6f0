package com.obratix.android.utils;

import com.obratix.android.model.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机号的国家/地区列表及当前选中项；服务器列表取到之前只有中国大陆(+86)一项
 */
public class AreaData {

    /** 国家/地区列表，由ObraTixAuth.parseGetCountry替换为服务器返回的列表 */
    public static List<AccountInfo> countries = new ArrayList<AccountInfo>();

    /** 当前选中项在countries中的下标 */
    public static int selectedIndex = 0;

    static {
        // code(作为country_id发送)与区号均为86
        countries.add(new AccountInfo(86, "中国大陆", 86));
    }
}
