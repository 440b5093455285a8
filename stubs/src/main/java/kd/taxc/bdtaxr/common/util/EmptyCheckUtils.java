// Stand-in for the base tax module's emptiness check ("util" package).
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }
}
