/*
 * Converts loose values to text or to Long, treating null as empty or zero.
 */
package kd.mpscmm.common.util;

/**
 * 类型转换工具
 */
public class ConvertUtils {

    /**
     * null gives an empty string.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * null or empty text gives 0.
     */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = toString(value).trim();
        // Text is trimmed, so " 42 " gives 42; other non-numeric text makes Long.valueOf throw.
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }
}
