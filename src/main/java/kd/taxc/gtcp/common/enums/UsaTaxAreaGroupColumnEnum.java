/*
 * Enumerates the USA CIT tax areas: each holds its area id, its formula name, the three column
 * names of its dynamic rows and a one-element list of those rows. Lookups work from an area id or
 * from a dynamic row key back to the constant, each by a linear scan over values() that returns
 * null when nothing matches. The static helpers also list every area id and map each id to its
 * formula name, both in declaration order.
 */
package kd.taxc.gtcp.common.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The USA tax area groups (the federal bureau and the states) of the USA CIT declaration: the area id, the
 * formula that takes the area's results, the serial, item and amount columns of its dynamic rows, and
 * those rows.
 */
public enum UsaTaxAreaGroupColumnEnum {
    FEDERAL("1681071243350195200", "usa_federal", "fed_serialno", "fed_item", "fed_amount", UsaDynRowEnum.FEDERAL),
    CALIFORNIA("6", "usa_california", "ca_serialno", "ca_item", "ca_amount", UsaDynRowEnum.CALIFORNIA);

    private final String taxAreaGroupId;
    private final String formula;
    private final String serialNoColumn;
    private final String itemColumn;
    private final String amountColumn;
    private final List<UsaDynRowEnum> usaDynRowEnumList;

    UsaTaxAreaGroupColumnEnum(String taxAreaGroupId, String formula, String serialNoColumn, String itemColumn,
                              String amountColumn, UsaDynRowEnum dynRow) {
        this.taxAreaGroupId = taxAreaGroupId;
        this.formula = formula;
        this.serialNoColumn = serialNoColumn;
        this.itemColumn = itemColumn;
        this.amountColumn = amountColumn;
        // The row is wrapped in an immutable one-element list, so each area has exactly one
        // dynamic row and callers cannot add to it.
        this.usaDynRowEnumList = Collections.singletonList(dynRow);
    }

    public String getTaxAreaGroupId() {
        return taxAreaGroupId;
    }

    public String getSerialNoColumn() {
        return serialNoColumn;
    }

    public String getItemColumn() {
        return itemColumn;
    }

    public String getAmountColumn() {
        return amountColumn;
    }

    public List<UsaDynRowEnum> getUsaDynRowEnumList() {
        return usaDynRowEnumList;
    }

    /** Area id to formula name. */
    public static Map<String, String> getformulaMap() {
        // The LinkedHashMap keeps FEDERAL's entry before CALIFORNIA's; the formula name has no
        // getter, so this map is its only reader.
        Map<String, String> formulaMap = new LinkedHashMap<>();
        for (UsaTaxAreaGroupColumnEnum value : values()) {
            formulaMap.put(value.taxAreaGroupId, value.formula);
        }
        return formulaMap;
    }

    public static List<String> getTaxAreaGroupIdList() {
        List<String> ids = new ArrayList<>();
        for (UsaTaxAreaGroupColumnEnum value : values()) {
            ids.add(value.taxAreaGroupId);
        }
        return ids;
    }

    public static UsaTaxAreaGroupColumnEnum getEnumByDynRow(String dynRowNo) {
        for (UsaTaxAreaGroupColumnEnum value : values()) {
            for (UsaDynRowEnum dynRow : value.usaDynRowEnumList) {
                // The two row keys differ by entity, so at most one area matches a given key.
                if (dynRow.getDynRow().equals(dynRowNo)) {
                    return value;
                }
            }
        }
        return null;
    }

    public static UsaTaxAreaGroupColumnEnum getEnumByTaxAreaGroupId(String taxAreaGroupId) {
        for (UsaTaxAreaGroupColumnEnum value : values()) {
            // The comparison runs on the constant's id, so a null argument matches nothing and
            // yields null.
            if (value.taxAreaGroupId.equals(taxAreaGroupId)) {
                return value;
            }
        }
        return null;
    }
}
