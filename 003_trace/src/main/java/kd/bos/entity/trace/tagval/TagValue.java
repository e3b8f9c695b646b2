package kd.bos.entity.trace.tagval;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Text of a span tag value: null gives "", collections and object arrays list their items, maps
 * their entries, primitive arrays are JSON, anything else (LocaleString included) its toString.
 */
public class TagValue {

    private TagValue() {
    }

    public static String convToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(TagValue::convToString)
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> convToString(e.getKey()) + "=" + convToString(e.getValue()))
                    .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value.getClass().isArray()) {
            return SerializationUtils.toJsonString(value);
        }
        return value.toString();
    }

    /**
     * The text cut to maxLength characters.
     */
    public static String convToString(Object value, int maxLength) {
        String text = convToString(value);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
}
