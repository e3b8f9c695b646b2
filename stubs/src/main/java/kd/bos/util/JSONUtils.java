// Stand-in for the platform: JSON text of an object.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
