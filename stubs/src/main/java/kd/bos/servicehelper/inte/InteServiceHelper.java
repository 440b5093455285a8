// Stand-in for the host platform's internationalization service: the user's date format from bos_user.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    /** The user's date pattern, "yyyy-MM-dd" when the user or the pattern is missing. */
    public static String getDateFormat(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        String format = user == null ? null : user.getString("dateformat");
        return format == null || format.isEmpty() ? "yyyy-MM-dd" : format;
    }
}
