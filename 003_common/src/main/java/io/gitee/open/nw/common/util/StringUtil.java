/*
 * String helpers for converting between camelCase and underscore names, stripping whitespace, and
 * checking JSON with fastjson2.
 */
package io.gitee.open.nw.common.util;

import com.alibaba.fastjson2.JSON;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * userName 转为 user_name
     */
    public static String camelToUnderline(String str) {
        StringBuilder builder = new StringBuilder();
        for (char c : str.toCharArray()) {
            // Each uppercase letter becomes an underscore plus its lowercase form, so a leading
            // capital gives a leading underscore: "UserName" becomes "_user_name".
            if (Character.isUpperCase(c)) {
                builder.append('_').append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * user_name 转为 userName
     */
    public static String underlineToCamel(String str) {
        StringBuilder builder = new StringBuilder();
        boolean upper = false;
        for (char c : str.toLowerCase().toCharArray()) {
            if (c == '_') {
                // The input is lowercased first, so existing capitals are lost; an underscore
                // uppercases the next letter only once something has been written, so
                // "_user__name" gives "userName".
                upper = builder.length() > 0;
            } else {
                builder.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return builder.toString();
    }

    /**
     * 去掉所有空白字符
     */
    public static String replaceAllBlank(String str) {
        return str == null ? null : str.replaceAll("\\s+", "");
    }

    public static boolean isJson(String str) {
        return str != null && JSON.isValid(str);
    }
}
