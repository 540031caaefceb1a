/*
 * Builds delimited strings: collections and arrays are joined with a separator through
 * TextUtils.join, and a map becomes key=value pairs joined by "&", in the map's own iteration
 * order, with only the values optionally URI-encoded.
 */
package com.vk.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class VKStringJoiner {

    public static String join(Collection<?> objects, String separator) {
        return TextUtils.join(separator, objects);
    }

    public static String join(String[] objects, String separator) {
        return join(Arrays.asList(objects), separator);
    }

    public static String joinParams(Map<String, Object> params) {
        return joinParams(params, false);
    }

    public static String joinParams(Map<String, Object> params, boolean encode) {
        ArrayList<String> paramPairs = new ArrayList<String>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Values go through String.valueOf, so a null value becomes "null"; keys are never
            // encoded. For example, {q: "a b"} with encode gives "q=a%20b".
            paramPairs.add(String.format("%s=%s", entry.getKey(),
                    encode ? Uri.encode(String.valueOf(entry.getValue())) : String.valueOf((entry.getValue()))));
        }
        return join(paramPairs, "&");
    }

    public static String joinUriParams(Map<String, Object> params) {
        return joinParams(params, true);
    }
}
