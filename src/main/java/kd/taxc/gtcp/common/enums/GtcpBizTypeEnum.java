/*
 * Each constant holds its business type number, which is the constant's name with the underscore
 * written as a hyphen; getNumber is the only reader of that number.
 */
package kd.taxc.gtcp.common.enums;

/**
 * Business types of the fetch items (gtcp_fetchitem.biztype), by number.
 */
public enum GtcpBizTypeEnum {
    WP_00023("WP-00023"),
    WP_00024("WP-00024"),
    WP_00025("WP-00025"),
    WP_00026("WP-00026"),
    WP_00028("WP-00028"),
    WP_00029("WP-00029"),
    WP_00030("WP-00030"),
    WP_00031("WP-00031"),
    WP_00033("WP-00033");

    private final String number;

    GtcpBizTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
