/*
 * Reads tax payment and refund bills (gtcp_taxpay_refund_bill) by draft, by bill id, or by org,
 * system, category and area. Most methods load only the id or a few fields.
 * queryTaxPayRefundsByDraftIds groups each draft's bills that lie outside a given batch.
 */
package kd.taxc.gtcp.business.taxpayrefund;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 纳税缴退税 (gtcp_taxpay_refund_bill) queries. The arrays are never null.
 */
public class GtcpTaxPayRefundBussiness {

    /**
     * Every query here uses this entity name.
     */
    private static final String TAXPAY_REFUND_BILL = "gtcp_taxpay_refund_bill";

    public static DynamicObject[] queryTaxPayRefundsByDraftIdList(List<Long> draftIds) {
        return BusinessDataServiceHelper.load(TAXPAY_REFUND_BILL, "id", new QFilter("draftid", QCP.in, draftIds).toArray());
    }

    public static DynamicObject[] queryTaxPayRefundJgByIdList(List<Object> ids) {
        return BusinessDataServiceHelper.load(TAXPAY_REFUND_BILL, "id", new QFilter("id", QCP.in, ids).toArray());
    }

    /**
     * Unlike the two load methods above, this returns query rows holding id and payrefstatus
     * rather than an array of loaded objects.
     */
    public static DynamicObjectCollection queryTaxPayRefundByIdList(List<Object> ids) {
        return QueryServiceHelper.query(TAXPAY_REFUND_BILL, "id,payrefstatus", new QFilter("id", QCP.in, ids).toArray());
    }

    /**
     * The other bills of each draft, keyed by draft id: the bills of the batch being changed are left out.
     */
    public static Map<String, List<DynamicObject>> queryTaxPayRefundsByDraftIds(List<Long> draftIds, List<Long> batchIds) {
        // The "not in" condition drops the batch's own bills, so a draft whose only bills are in
        // the batch has no key in the map.
        QFilter filter = new QFilter("draftid", QCP.in, draftIds).and(new QFilter("id", "not in", batchIds));
        // The map is keyed by draft id as a string, so draft 5 is found under "5", not under 5L.
        return Arrays.stream(BusinessDataServiceHelper.load(TAXPAY_REFUND_BILL, "id,draftid,payrefstatus,payrefunddate", filter.toArray()))
                .collect(Collectors.groupingBy(bill -> bill.getString("draftid.id")));
    }

    public static DynamicObject[] queryTaxPayRefund(List<Long> orgIds, List<Long> taxationsysIds, List<Long> taxcategoryIds, List<Long> taxareagroupIds) {
        // Each filter is an in over its own list and all four must hold, so a bill is returned
        // only when its org, system, category and area are each listed.
        return BusinessDataServiceHelper.load(TAXPAY_REFUND_BILL, "id,billno,org,taxationsys,taxcategory,taxareagroup,skssqq,skssqz", new QFilter[]{
                new QFilter("org", QCP.in, orgIds), new QFilter("taxationsys", QCP.in, taxationsysIds),
                new QFilter("taxcategory", QCP.in, taxcategoryIds), new QFilter("taxareagroup", QCP.in, taxareagroupIds)});
    }
}
