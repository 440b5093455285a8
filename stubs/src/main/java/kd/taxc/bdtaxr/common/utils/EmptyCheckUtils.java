// Stand-in for the base tax module's emptiness check ("utils" package).
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }
}
