package kd.taxc.gtcp.business.taxpayrefund.strategy;

/**
 * 缴退税策略工厂: the strategy of a taxation system and tax category, by number; null for the common ones.
 */
public class GtcpTaxPayRefundStrategyFactory {

    /**
     * USA CIT drafts are paid in several bills (federal and states), so cancelling one keeps the draft part paid.
     */
    private enum StrategyType {
        USA_CIT("USA", "USA-CIT");

        private final String taxationsysNumber;
        private final String taxcategoryNumber;

        StrategyType(String taxationsysNumber, String taxcategoryNumber) {
            this.taxationsysNumber = taxationsysNumber;
            this.taxcategoryNumber = taxcategoryNumber;
        }
    }

    public static AbstractGtcpTaxPayRefundStrategy getGtcpTaxPayRefundStrategyEnumByType(String taxationsysNumber, String taxcategoryNumber) {
        for (StrategyType type : StrategyType.values()) {
            if (type.taxationsysNumber.equals(taxationsysNumber) && type.taxcategoryNumber.equals(taxcategoryNumber)) {
                return new AbstractGtcpTaxPayRefundStrategy();
            }
        }
        return null;
    }
}
