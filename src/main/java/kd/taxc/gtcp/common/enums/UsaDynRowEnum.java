package kd.taxc.gtcp.common.enums;

/**
 * The dynamic rows of the USA CIT declaration: the row key ("entity#n"), the business type of its fetch
 * items, the first item number and the serial prefix ("1" gives 1.1, 1.2 ...).
 */
public enum UsaDynRowEnum {
    FEDERAL("usacit_federal_item#1", "WP-00027", "1", "1"),
    CALIFORNIA("usacit_california_item#1", "WP-00027", "1", "1");

    private final String dynRow;
    private final String bizType;
    private final String startNumber;
    private final String dynSerialNo;

    UsaDynRowEnum(String dynRow, String bizType, String startNumber, String dynSerialNo) {
        this.dynRow = dynRow;
        this.bizType = bizType;
        this.startNumber = startNumber;
        this.dynSerialNo = dynSerialNo;
    }

    public String getDynRow() {
        return dynRow;
    }

    public String getBizType() {
        return bizType;
    }

    public String getStartNumber() {
        return startNumber;
    }

    public String getDynSerialNo() {
        return dynSerialNo;
    }

    public static UsaDynRowEnum getEnumByDynRow(String dynRowNo) {
        for (UsaDynRowEnum value : values()) {
            if (value.dynRow.equals(dynRowNo)) {
                return value;
            }
        }
        return null;
    }
}
