package kd.taxc.gtcp.business.taxpayrefund.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 缴退税策略: builds a draft's pay/refund bills, and on cancel tells what the draft's status becomes. This base
 * strategy is the common one; the factory hands it out for the tax types whose drafts are paid in several bills.
 */
public class AbstractGtcpTaxPayRefundStrategy {

    /** The statuses of a confirmed pay/refund bill. */
    protected static final List<String> CONFIRMED_STATUS = Arrays.asList("pay", "refund", "noneedpay", "noneedrefund");

    /**
     * One gtcp_taxpay_refund_bill per entry row of the draft: a positive 本期应补退税额 (bqybtse) is paid, a negative
     * one refunded, and zero needs no payment.
     */
    public List<DynamicObject> buildTaxPayRefunds(DynamicObject draft, String payrefundDate, String remark) {
        List<DynamicObject> bills = new ArrayList<>(2);
        for (DynamicObject row : draft.getDynamicObjectCollection("entryentity")) {
            BigDecimal amount = row.getBigDecimal("bqybtse") == null ? BigDecimal.ZERO : row.getBigDecimal("bqybtse");
            boolean refund = amount.signum() < 0;
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("gtcp_taxpay_refund_bill");
            bill.set("billno", draft.getString("billno") + "-" + (bills.size() + 1));
            bill.set("org", draft.get("org"));
            bill.set("taxationsys", draft.get("taxsystem"));
            bill.set("taxcategory", draft.get("taxtype"));
            bill.set("taxareagroup", draft.get("taxareagroup"));
            bill.set("skssqq", draft.getDate("skssqq"));
            bill.set("skssqz", draft.getDate("skssqz"));
            bill.set("coin", draft.get("taxsystem.currency"));
            bill.set("draftid", draft);
            bill.set("datasouce", "1");
            bill.set("amount", amount.abs());
            bill.set("taxestype", refund ? "refund" : "pay");
            bill.set("payrefstatus", amount.signum() == 0 ? "noneedpay" : (refund ? "refund" : "pay"));
            bill.set("payrefunddate", DateUtils.stringToDate2(payrefundDate));
            bill.set("remark", remark);
            bills.add(bill);
        }
        return bills;
    }

    /**
     * True when this strategy writes the draft's status back: for bills generated from a draft.
     */
    public boolean checkNoCommonTaxtype(Long taxationsys, Long taxcategory, Long taxareagroup, String datasouce, Object extendParam) {
        return "1".equals(datasouce);
    }

    /**
     * The draft of a cancelled bill stays part paid ("partpayrefund", at the latest date of the rest) while another
     * of its bills (draftNumbersMap, the bills outside the batch) is still confirmed; otherwise it is unpaid.
     */
    public void cancelTaxRefundRelationSbDraftStatus(DynamicObject bill, Map<String, List<DynamicObject>> draftNumbersMap,
                                                     List<Long> batchIds, Map<String, Map<String, Object>> backWriteMap) {
        String draftId = bill.getString("draftid.id");
        List<DynamicObject> confirmedBills = new ArrayList<>(2);
        for (DynamicObject other : draftNumbersMap.getOrDefault(draftId, new ArrayList<>())) {
            if (!batchIds.contains(other.getLong("id")) && CONFIRMED_STATUS.contains(other.getString("payrefstatus"))) {
                confirmedBills.add(other);
            }
        }
        Map<String, Object> backWrite = new HashMap<>(8);
        backWrite.put("updateStatus", confirmedBills.isEmpty() ? "unpayrefund" : "partpayrefund");
        backWrite.put("updateDate", confirmedBills.stream().map(other -> other.getDate("payrefunddate"))
                .filter(Objects::nonNull).max(Date::compareTo).orElse(null));
        backWrite.put("taxationsys", bill.getLong("taxationsys.id"));
        backWrite.put("taxcategory", bill.getLong("taxcategory.id"));
        backWriteMap.put(draftId, backWrite);
    }
}
