// Stand-in for the base tax module's pay/refund drafts: per template type, taxation system and tax category, the fixed cells that tell whether the fetch gave only zeros.
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.List;

public enum GtcpDeclarePayRefundEnum {
    USA_CIT("10", "2", "1641488655174373376", Arrays.asList("citincome", "cittax"));

    private final String templatetypeId;
    private final String taxsystemId;
    private final String taxtypeId;
    private final List<String> rowColumn;

    GtcpDeclarePayRefundEnum(String templatetypeId, String taxsystemId, String taxtypeId, List<String> rowColumn) {
        this.templatetypeId = templatetypeId;
        this.taxsystemId = taxsystemId;
        this.taxtypeId = taxtypeId;
        this.rowColumn = rowColumn;
    }

    /** The constant of the template type, taxation system and tax category ids, or null. */
    public static GtcpDeclarePayRefundEnum getGtcpDeclarePayEnumByMultiCondition(String templatetypeId, String taxsystemId, String taxtypeId) {
        for (GtcpDeclarePayRefundEnum value : values()) {
            if (value.templatetypeId.equals(templatetypeId) && value.taxsystemId.equals(taxsystemId)
                    && value.taxtypeId.equals(taxtypeId)) {
                return value;
            }
        }
        return null;
    }

    public List<String> getRowColumn() {
        return rowColumn;
    }
}
