package kd.taxc.gtcp.common.enums;

/**
 * The accrued-amount projects of Germany and Japan, each with the extra tax category whose fetch items an
 * accrual also takes.
 */
public enum FixedCellFetchTransFormProjectEnum {
    DEU_SS_amount_accrued(301L),
    DEU_TT_amount_accrued(302L),
    JAP_amount_accrued_ET(401L),
    JAP_amount_accrued_IT1(402L),
    JAP_amount_accrued_IT2(403L),
    JAP_amount_accrued_LCIT(404L),
    JAP_amount_accrued_SET(405L);

    private final Long taxcategory;

    FixedCellFetchTransFormProjectEnum(Long taxcategory) {
        this.taxcategory = taxcategory;
    }

    public Long getTaxcategory() {
        return taxcategory;
    }
}
