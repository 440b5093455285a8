package kd.taxc.gtcp.formplugin.fetchdata.raterowstrategy;

/**
 * The rate strategy of a rate type.
 */
public class GtcpDynamicRateStrategyFactory {

    /**
     * Null for an unknown type.
     */
    public static AbstractGtcpDynamicRateStrategy getGtcpDynamicRateStrategyByType(String taxrateType) {
        if ("rate".equals(taxrateType)) {
            return new GtcpDynamicRateStrategy();
        }
        return null;
    }
}
