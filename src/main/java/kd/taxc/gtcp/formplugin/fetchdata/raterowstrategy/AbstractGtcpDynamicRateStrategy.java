package kd.taxc.gtcp.formplugin.fetchdata.raterowstrategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;

/**
 * Computes a rate cell from a tax code's detail rows (the minimum-tax brackets): the bracket holding
 * the taxable income gives the cell value and one tax detail row.
 */
public abstract class AbstractGtcpDynamicRateStrategy {

    /** The entity of the tax detail rows. */
    protected static final String BDTAXR_TAX_DETAILS = "bdtaxr_tax_details";

    /**
     * The cell value when there is no tax code or the fetch fails.
     */
    public String setDefaultValue(Context context, String reportkey) {
        return getDefaultValue();
    }

    /**
     * Keeps the rows that have a rate.
     */
    public List<DynamicObject> delFilterTaxrateRow(List<DynamicObject> rows) {
        return rows.stream().filter(row -> row != null && row.get("taxrate") != null).collect(Collectors.toList());
    }

    /**
     * Picks the row whose range holds the taxable income (lower limit included, upper limit excluded, no
     * upper limit when empty); tax = income x rate / 100. Adds one tax detail row to outRows and returns
     * the cell value, or the default when no row holds the income.
     */
    public String calculateResult(Context context, Map<String, Object> param, List<DynamicObject> rows,
                                  List<DynamicObject> outRows, BigDecimal tabynssde, String reportkey,
                                  String codenumber, String taxcodeName) {
        BigDecimal income = tabynssde == null ? BigDecimal.ZERO : tabynssde;
        DynamicObject bracket = null;
        for (DynamicObject row : rows) {
            BigDecimal lower = row.getBigDecimal("lowerlimit");
            BigDecimal upper = row.getBigDecimal("upperlimit");
            if ((lower == null || income.compareTo(lower) >= 0) && (upper == null || income.compareTo(upper) < 0)) {
                bracket = row;
                break;
            }
        }
        if (bracket == null) {
            return setDefaultValue(context, reportkey);
        }
        BigDecimal taxrate = bracket.getBigDecimal("taxrate");
        BigDecimal tax = income.multiply(taxrate).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(BDTAXR_TAX_DETAILS);
        detail.set("reportkey", reportkey);
        detail.set("taxcode", codenumber);
        detail.set("taxrate", taxrate);
        detail.set("taxableincome", income);
        detail.set("tax", tax);
        outRows.add(detail);
        return getCellValue(taxrate, tax);
    }

    /**
     * The strategy's default cell value.
     */
    protected abstract String getDefaultValue();

    /**
     * The cell value of the matched rate (percent) and tax.
     */
    protected abstract String getCellValue(BigDecimal taxrate, BigDecimal tax);
}
