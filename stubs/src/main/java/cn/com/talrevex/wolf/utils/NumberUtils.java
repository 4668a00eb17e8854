/*
 * Stand-in for the maker's number utilities, which no registry serves; hands on to commons-lang3.
 */
package cn.com.talrevex.wolf.utils;

import org.apache.commons.lang3.StringUtils;

public class NumberUtils {

    public static boolean isNumeric(String str) {
        return StringUtils.isNumeric(str);
    }
}
