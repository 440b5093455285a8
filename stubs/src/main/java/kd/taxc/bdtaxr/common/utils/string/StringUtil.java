// Stand-in for the base tax module's string helpers ("utils" package).
package kd.taxc.bdtaxr.common.utils.string;

import java.util.Collection;

public class StringUtil {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static String join(Collection<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
