package kd.taxc.gtcp.formplugin.fetchdata.raterowstrategy;

import java.math.BigDecimal;

/**
 * The "rate" strategy: the cell shows the matched rate as a percent, e.g. 21.0%.
 */
public class GtcpDynamicRateStrategy extends AbstractGtcpDynamicRateStrategy {

    @Override
    protected String getDefaultValue() {
        return "0.0%";
    }

    @Override
    protected String getCellValue(BigDecimal taxrate, BigDecimal tax) {
        return taxrate.setScale(Math.max(1, taxrate.stripTrailingZeros().scale())).toPlainString() + "%";
    }
}
