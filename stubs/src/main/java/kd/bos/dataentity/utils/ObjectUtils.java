// Stand-in for the platform: object helpers.
package kd.bos.dataentity.utils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty() || "0".equals(o.toString());
    }
}
