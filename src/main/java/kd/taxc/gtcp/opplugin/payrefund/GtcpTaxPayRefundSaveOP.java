/*
 * Validates and saves pay and refund records for taxes paid or excess tax returned. A validator
 * first collects the org, taxation system, tax category and area group ids of the whole batch for
 * a few batched lookups. It then checks each entity in turn: the tax-subject setup exists, the
 * currency matches, a tax period and payment limits are found, the period dates fit, and the
 * period does not overlap a queried record or an entity accepted earlier in the batch. Before the
 * transaction, a payment status and a payment end date from the tax calendar are set. After it, a
 * save message is sent.
 */
package kd.taxc.gtcp.opplugin.payrefund;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.gtcp.business.taxcalendar.GtcpTaxCalendarBussiness;
import kd.taxc.gtcp.business.taxorg.GtcpTaxOrgCommonBusiness;
import kd.taxc.gtcp.business.taxpayrefund.GtcpTaxPayRefundBussiness;
import kd.taxc.gtcp.business.tctb.TaxPeriodBusiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 交纳税款/退回多缴税款-保存
 */
public class GtcpTaxPayRefundSaveOP extends AbstractOperationServicePlugIn {

    /**
     * Registers one anonymous validator that makes two passes over the batch. The first pass
     * gathers ids for batched queries. The second pass checks each entity against the query
     * results and stops at the first failed check for that entity.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // These lists hold one entry per entity in batch order, duplicates included. They
                // feed single batched queries instead of a query per entity.
                List<Long> orgList = new ArrayList<>(12);
                List<Long> taxationsysList = new ArrayList<>(12);
                List<Long> taxcategoryList = new ArrayList<>(12);
                List<Long> taxareagroupList = new ArrayList<>(12);
                List<Map<String, Object>> taxYearParamMapList = new ArrayList<>(16);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    long oid = entity.getDataEntity().getLong("org.id");
                    long taxationsysId = entity.getDataEntity().getLong("taxationsys.id");
                    long taxcategoryId = entity.getDataEntity().getLong("taxcategory.id");
                    long taxareagroupId = entity.getDataEntity().getLong("taxareagroup.id");
                    orgList.add(oid);
                    taxationsysList.add(taxationsysId);
                    taxcategoryList.add(taxcategoryId);
                    taxareagroupList.add(taxareagroupId);
                    // Uses the key names read by TaxPeriodBusiness.getOrgTaxPeriodStartDateMap.
                    // The area group is not part of this map, so the period start is looked up by
                    // org, taxation system and category only.
                    Map<String, Object> taxYearParamMap = new HashMap<>(16);
                    taxYearParamMap.put("key_orgId", oid);
                    taxYearParamMap.put("key_taxationsysId", taxationsysId);
                    taxYearParamMap.put("key_taxcategoryId", taxcategoryId);
                    taxYearParamMapList.add(taxYearParamMap);
                }
                // Nested map keyed by string ids, in the order org → taxation system → tax
                // category → area group → list of payment-limit strings. The containment checks
                // below walk these levels in that order.
                Map<String, Map<String, Map<String, Map<String, List<String>>>>> taxcMainInfoMap = GtcpTaxOrgCommonBusiness.queryTaxcMainByOrgIds(orgList, null);
                DynamicObject[] dynamicObjects = GtcpTaxPayRefundBussiness.queryTaxPayRefund(orgList, taxationsysList, taxcategoryList, taxareagroupList);
                // recordMap maps the composite key "org_taxationsys_category_areagroup" to a map
                // of record id → (start, end) period pair. For example, org 100, system 2,
                // category 3 and area group 4 give "100_2_3_4". billnoMap maps a record id to its
                // bill number so an overlap error can name the conflicting bill.
                Map<String, Map<String, Object>> recordMap = new HashMap<>(12);
                Map<String, String> billnoMap = new HashMap<>(12);
                if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String id = dynamicObject.getString("id");
                        long oid = dynamicObject.getLong("org.id");
                        long taxationsysId = dynamicObject.getLong("taxationsys.id");
                        long taxcategoryId = dynamicObject.getLong("taxcategory.id");
                        long taxareagroupId = dynamicObject.getLong("taxareagroup.id");
                        String mapkey = oid + "_" + taxationsysId + "_" + taxcategoryId + "_" + taxareagroupId;
                        if (!recordMap.containsKey(mapkey)) {
                            recordMap.put(mapkey, new HashMap<>(2));
                        }
                        billnoMap.put(id, dynamicObject.getString("billno"));
                        // If the query returns the same id twice, the later pair overwrites the
                        // earlier one under the same key.
                        recordMap.get(mapkey).put(id, ImmutablePair.of(dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz")));
                    }
                }
                Map<String, Date> taxPeriodStartDateMap = TaxPeriodBusiness.getOrgTaxPeriodStartDateMap(taxYearParamMapList);
                for (ExtendedDataEntity entity : this.dataEntities) {
                    String id = entity.getDataEntity().getString("id");
                    String billno = entity.getDataEntity().getString("billno");
                    long orgId = entity.getDataEntity().getLong("org.id");
                    long taxationsysId = entity.getDataEntity().getLong("taxationsys.id");
                    long taxcategoryId = entity.getDataEntity().getLong("taxcategory.id");
                    long taxareagroupId = entity.getDataEntity().getLong("taxareagroup.id");
                    Date skssqq = entity.getDataEntity().getDate("skssqq");
                    Date skssqz = entity.getDataEntity().getDate("skssqz");
                    // A missing org or taxation system gives the _0 message. A missing category or
                    // area group under a known org and system gives the _1 message.
                    if (taxcMainInfoMap.containsKey(String.valueOf(orgId)) && taxcMainInfoMap.get(String.valueOf(orgId)).containsKey(String.valueOf(taxationsysId))) {
                        if (taxcMainInfoMap.get(String.valueOf(orgId)).get(String.valueOf(taxationsysId)).containsKey(String.valueOf(taxcategoryId)) && taxcMainInfoMap.get(String.valueOf(orgId)).get(String.valueOf(taxationsysId)).get(String.valueOf(taxcategoryId)).containsKey(String.valueOf(taxareagroupId))) {
                            // The entity's currency must equal its taxation system's currency id.
                            // On a mismatch, only the currency error is added and no period checks
                            // run.
                            Long coin = entity.getDataEntity().getLong("coin.id");
                            if (ObjectUtils.isNotEmpty(coin) && !coin.equals(entity.getDataEntity().getLong("taxationsys.currency.id"))) {
                                addErrorMessage(entity, ResManager.loadKDString("该币别与此税收制度下的币别不相符。", "GtcpTaxPayRefundSaveOP_2", "taxc-gtcp", new Object[0]));
                            } else {
                                Date newStartDate = TaxPeriodBusiness.getTaxPeriodStartDateByCondition(orgId, taxationsysId, taxcategoryId, taxPeriodStartDateMap);
                                if (ObjectUtils.isEmpty(newStartDate)) {
                                    addErrorMessage(entity, ResManager.loadKDString("未找到可用的纳税期间。", "GtcpTaxPayRefundSaveOP_3", "taxc-gtcp", new Object[0]));
                                } else {
                                    List<String> provisionPeriodList = taxcMainInfoMap.get(String.valueOf(orgId)).get(String.valueOf(taxationsysId)).get(String.valueOf(taxcategoryId)).get(String.valueOf(taxareagroupId));
                                    if (ObjectUtils.isEmpty(provisionPeriodList)) {
                                        addErrorMessage(entity, ResManager.loadKDString("未找到可用的缴纳期限。", "GtcpTaxPayRefundSaveOP_4", "taxc-gtcp", new Object[0]));
                                    } else {
                                        // calDate derives the effective period pair from the
                                        // tax-period start and the entity's own start and end
                                        // dates. An empty result means the entered dates do not
                                        // fit the applicable tax period, so the same message as
                                        // the payment-limit failure is reported.
                                        ImmutablePair<Date, Date> dateImmutablePair = TaxPeriodBusiness.calDate(newStartDate, skssqq, skssqz);
                                        if (ObjectUtils.isEmpty(dateImmutablePair)) {
                                            addErrorMessage(entity, ResManager.loadKDString("税款所属期起止与适用的纳税期间及缴纳期限不符，请修改。", "GtcpTaxPayRefundSaveOP_5", "taxc-gtcp", new Object[0]));
                                        } else {
                                            // The derived pair must satisfy at least one of the
                                            // configured payment-limit strings. See isValidDates.
                                            Boolean validDates = isValidDates(dateImmutablePair.left, dateImmutablePair.right, provisionPeriodList.toArray(new String[provisionPeriodList.size()]));
                                            if (!validDates) {
                                                addErrorMessage(entity, ResManager.loadKDString("税款所属期起止与适用的纳税期间及缴纳期限不符，请修改。", "GtcpTaxPayRefundSaveOP_5", "taxc-gtcp", new Object[0]));
                                            } else {
                                                String mapkey = orgId + "_" + taxationsysId + "_" + taxcategoryId + "_" + taxareagroupId;
                                                boolean isChecked = true;
                                                // reject periods overlapping another record of the same org/taxation system/category/area group
                                                if (recordMap.containsKey(mapkey)) {
                                                    Map<String, Object> objectMap = recordMap.get(mapkey);
                                                    if (ObjectUtils.isNotEmpty(objectMap)) {
                                                        Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
                                                        while (iterator.hasNext()) {
                                                            Map.Entry<String, Object> next = iterator.next();
                                                            // Skips the entry with the entity's own id.
                                                            // Re-saving an existing record therefore does not
                                                            // clash with its own stored period.
                                                            if (!next.getKey().equals(id)) {
                                                                ImmutablePair immutablePair = (ImmutablePair) next.getValue();
                                                                Date left = (Date) immutablePair.left;
                                                                Date right = (Date) immutablePair.right;
                                                                // The two periods intersect, with inclusive bounds,
                                                                // and their start dates differ. Periods with
                                                                // identical start dates are not reported by this
                                                                // check.
                                                                if (skssqz.getTime() >= left.getTime() && skssqq.getTime() <= right.getTime() && left.getTime() != skssqq.getTime()) {
                                                                    // When the start months differ, the entity's start
                                                                    // is shifted by the month difference. If that lands
                                                                    // exactly on the stored start, the entry is skipped.
                                                                    // For example, entity start month 4 and stored start
                                                                    // month 1 give month = -(4-1) = -3. If the entity
                                                                    // start moved back three months equals the stored
                                                                    // start to the millisecond, continue moves on to the
                                                                    // next stored entry without an error.
                                                                    int skssqqMonth = DateUtils.getMonthOfDate(skssqq);
                                                                    int leftMonth = DateUtils.getMonthOfDate(left);
                                                                    if (skssqqMonth != leftMonth) {
                                                                        int month = skssqqMonth - leftMonth;
                                                                        month = -month;
                                                                        if (left.getTime() == DateUtils.addMonth(skssqq, month).getTime()) {
                                                                            continue;
                                                                        }
                                                                    }
                                                                    // Reports the bill number of the conflicting record.
                                                                    // The break ends the scan, so at most one overlap
                                                                    // message is added per entity.
                                                                    addErrorMessage(entity, String.format(ResManager.loadKDString("税款所属期与同一税务组织、税收制度、税种、税收辖区数据：%s的税款所属期存在交集，请修改。", "GtcpTaxPayRefundSaveOP_6", "taxc-gtcp", new Object[0]), billnoMap.get(next.getKey())));
                                                                    isChecked = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Only entities that pass the overlap scan are added
                                                // to recordMap. Later entities in the same batch are
                                                // then checked against them too. The containsKey
                                                // guard keeps the first pair stored for an id,
                                                // whether it came from the query or from the batch.
                                                if (isChecked) {
                                                    if (!recordMap.containsKey(mapkey)) {
                                                        recordMap.put(mapkey, new HashMap<>(2));
                                                    }
                                                    if (!recordMap.get(mapkey).containsKey(id)) {
                                                        recordMap.get(mapkey).put(id, ImmutablePair.of(skssqq, skssqz));
                                                        billnoMap.put(id, billno);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            addErrorMessage(entity, ResManager.loadKDString("未维护合要求的纳税主体信息-税种信息。", "GtcpTaxPayRefundSaveOP_1", "taxc-gtcp", new Object[0]));
                        }
                    } else {
                        addErrorMessage(entity, ResManager.loadKDString("未维护合要求的税务组织信息/纳税主体信息。", "GtcpTaxPayRefundSaveOP_0", "taxc-gtcp", new Object[0]));
                    }
                }

            }
        });
    }

    /**
     * Runs before the save transaction on all data entities. It builds one parameter map per
     * entity and makes one batched tax-calendar query. The calendar map uses the key names
     * "taxationsys", "taxcategory" and "taxareagroup", not the validator's names. It then sets the
     * payment status and the payment end date on each entity.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Map<String, Object>> taxCalendarParamMapList = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            long oid = dataEntity.getLong("org.id");
            long taxationsysId = dataEntity.getLong("taxationsys.id");
            long taxcategoryId = dataEntity.getLong("taxcategory.id");
            long taxareagroupId = dataEntity.getLong("taxareagroup.id");
            Map<String, Object> taxCalendarParamMap = new HashMap<>(16);
            taxCalendarParamMap.put("key_orgId", oid);
            taxCalendarParamMap.put("taxationsys", taxationsysId);
            taxCalendarParamMap.put("taxcategory", taxcategoryId);
            taxCalendarParamMap.put("taxareagroup", taxareagroupId);
            taxCalendarParamMapList.add(taxCalendarParamMap);
        }
        Map<String, Map<String, Map<String, Object>>> taxcalendarMap = GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrqByDateAndTaxFields(taxCalendarParamMapList, null, null);

        for (DynamicObject dynamicObject : dataEntities) {
            long oid = dynamicObject.getLong("org.id");
            long taxationsysId = dynamicObject.getLong("taxationsys.id");
            long taxcategoryId = dynamicObject.getLong("taxcategory.id");
            long taxareagroupId = dynamicObject.getLong("taxareagroup.id");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            String taxestype = dynamicObject.getString("taxestype");
            Date payrefunddate = dynamicObject.getDate("payrefunddate");
            // The default is "nopay". A "pay" type becomes "pay" only when a pay/refund date is
            // set. A "refund" type becomes "refund" with a date and "norefund" without one. Any
            // other taxestype, or "pay" without a date, stays "nopay".
            String status = "nopay";
            if ("pay".equals(taxestype) && ObjectUtils.isNotEmpty(payrefunddate)) {
                status = "pay";
            }
            if ("refund".equals(taxestype)) {
                if (ObjectUtils.isNotEmpty(payrefunddate)) {
                    status = "refund";
                } else {
                    status = "norefund";
                }
            }
            dynamicObject.set("payrefstatus", status);
            // The payment end date is written only when the calendar query returned something.
            // Otherwise the field keeps whatever value it already held.
            if (ObjectUtils.isNotEmpty(taxcalendarMap)) {
                // Looks up the calendar's payment deadline for the entity's four ids and its
                // period start and end, using the map fetched once above.
                dynamicObject.set("paymentenddate", GtcpTaxCalendarBussiness.queryTaxCalendarJkjzrq(oid, taxationsysId, taxcategoryId, taxareagroupId, skssqq, skssqz, taxcalendarMap));
            }
        }
    }

    /**
     * ORs DateUtils.validDateRange over every limit string. The range is valid when any one limit
     * accepts it. An empty array leaves the result false.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, String[] taxLimits) {
        boolean isvalid = Boolean.FALSE;
        for (String taxLimit : taxLimits) {
            isvalid |= DateUtils.validDateRange(taxLimit, startDate, endDate);
        }
        if (!isvalid) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Runs after the transaction and sends a pay/refund message only when the operation key equals
     * the lowercase name of DeclareMQEvent.SAVE.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (DeclareMQEvent.SAVE.name().toLowerCase().equals(e.getOperationKey())) {
            // Sends all data entities of the operation as one list, tagged with the same lowercase
            // event name.
            OverSeaMQSender.sendMQForPayRefund(Arrays.asList(dataEntities), DeclareMQEvent.SAVE.name().toLowerCase());
        }
    }

}
