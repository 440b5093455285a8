// Stand-in for the base tax module's value-to-text helper.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;

public class ObjectUtils {

    /** Null gives "", a number its plain text, anything else its toString. */
    public static String getStringByType(Object value) {
        if (value == null) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
