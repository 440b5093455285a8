// Stand-in for the base tax module's rule fetch cell: one rule's summed amount for one report item.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {

    private final String ruleEntity;
    private final String ruleId;
    private final String ruleItem;
    private String reportItem;
    private final BigDecimal amount;
    private BigDecimal adjustAmount;
    private final String fetchEntryentity;
    private final List<Object> ruleFetchCardList = new ArrayList<>();

    /** ruleItem is the fetch item id; the cards are the source rows the amount was summed from. */
    public RuleFetchCellSummaryDto(String ruleEntity, String ruleId, String ruleItem, String reportItem,
                                   BigDecimal amount, BigDecimal adjustAmount, String fetchEntryentity) {
        this.ruleEntity = ruleEntity;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.adjustAmount = adjustAmount;
        this.fetchEntryentity = fetchEntryentity;
    }

    public String getRuleEntity() {
        return ruleEntity;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getRuleItem() {
        return ruleItem;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public String getFetchEntryentity() {
        return fetchEntryentity;
    }

    public List<Object> getRuleFetchCardList() {
        return ruleFetchCardList;
    }
}
