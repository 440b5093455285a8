/*
 * Confirms the payment or refund of one tax declaration draft, or records it as not needed, with
 * the draft id and the inputs coming in as operation variables. The draft's entry rows take the
 * new status and date. For "payrefund", linked gtcp_taxpay_refund_bill records are either built by
 * a strategy chosen from the tax system and tax type, or switched from unpaid to paid states;
 * "nopayrefund" deletes all linked records. Created or updated records get a payment deadline from
 * the tax calendar before everything is saved together. After the transaction, a message is sent
 * if any linked records remain.
 */
package kd.taxc.gtcp.opplugin.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.gtcp.business.taxcalendar.GtcpTaxCalendarBussiness;
import kd.taxc.gtcp.business.taxpayrefund.GtcpTaxPayRefundBussiness;
import kd.taxc.gtcp.business.taxpayrefund.strategy.AbstractGtcpTaxPayRefundStrategy;
import kd.taxc.gtcp.business.taxpayrefund.strategy.GtcpTaxPayRefundStrategyFactory;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 申报草稿确认缴/退税
 */
public class GtcpDeclarePayRefundConfirmOp extends AbstractOperationServicePlugIn {
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // All inputs are string variables of the operation; draftId must be a numeric id, since
        // Long.parseLong throws on null or on other text.
        String draftId = getOption().getVariableValue("id");
        String templateType = getOption().getVariableValue("templatetype");
        String payrefundDate = getOption().getVariableValue("payrefunddate");
        String payrefundStatus = getOption().getVariableValue("payrefundstatus");
        String remark = getOption().getVariableValue("remark");
        //查询当前申报草稿
        DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(draftId), "gtcp_normal_draft_list");
        //更新草稿
        DynamicObjectCollection collection = updateObject.getDynamicObjectCollection("entryentity");
        String dataEntityName = updateObject.getDataEntityType().getName();
        // Every entry row gets the same status and date, whatever status value was chosen.
        collection.stream().forEach(row -> {
            row.set("payrefundstatus", payrefundStatus);
            row.set("payrefunddate", DateUtils.stringToDate2(payrefundDate));
        });
        //纳税缴退税草稿
        List<DynamicObject> updateTaxpayRefundBillList = new ArrayList<>();
        List<Long> deleteTaxpayRefundBillList = new ArrayList<>();
        // The draft's existing refund bills; they decide between building new bills and updating
        // old ones.
        DynamicObject[] dynamicObjects = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIdList(Collections.singletonList(Long.valueOf(draftId)));
        if (StringUtil.equalsIgnoreCase(payrefundStatus, "payrefund")) {
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                //生成纳税缴退税草稿
                AbstractGtcpTaxPayRefundStrategy taxPayRefundStrategy = GtcpTaxPayRefundStrategyFactory.getGtcpTaxPayRefundStrategyEnumByType(updateObject.getString("taxsystem.number"), updateObject.getString("taxtype.number"));
                if (ObjectUtils.isNotEmpty(taxPayRefundStrategy)) {
                    updateTaxpayRefundBillList.addAll(taxPayRefundStrategy.buildTaxPayRefunds(updateObject, payrefundDate, remark));
                } else {
                    //走基础缴退税取数逻辑；
                    updateTaxpayRefundBillList.addAll(new AbstractGtcpTaxPayRefundStrategy().buildTaxPayRefunds(updateObject, payrefundDate, remark));
                }
            } else {
                // Only bills in "nopay" or "norefund" are switched and saved; bills already in
                // another state stay as they are and get no new deadline below.
                Arrays.stream(dynamicObjects).filter(row -> StringUtil.equalsIgnoreCase("nopay", row.getString("payrefstatus")) || StringUtil.equalsIgnoreCase("norefund", row.getString("payrefstatus"))).forEach(row -> {
                    //已经存在的纳税缴退税草稿，替换未缴、未退状态
                    if (StringUtil.equalsIgnoreCase("nopay", row.getString("payrefstatus"))) {
                        row.set("payrefstatus", "pay");
                    } else {
                        row.set("payrefstatus", "refund");
                    }
                    row.set("payrefunddate", DateUtils.stringToDate2(payrefundDate));
                    row.set("remark", remark);
                    updateTaxpayRefundBillList.add(row);
                });
            }
        } else if (StringUtil.equalsIgnoreCase(payrefundStatus, "nopayrefund")) {
            //删除纳说事项草稿
            Arrays.stream(dynamicObjects).forEach(taxPayRefund -> deleteTaxpayRefundBillList.add(taxPayRefund.getLong("id")));
        }
        //获取申报日期
        List<Map<String, Object>> taxCalendarParamMapList = new ArrayList<>(16);
        // One query map for each bill to be saved, holding its org, tax system, category and area
        // group ids.
        for (DynamicObject dataEntity : updateTaxpayRefundBillList) {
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
        // Calendar data is fetched in one batch for all bills and then read per bill below.
        Map<String, Map<String, Map<String, Object>>> taxcalendarMap = GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrqByDateAndTaxFields(taxCalendarParamMapList, null, null);
        for (DynamicObject dataEntity : updateTaxpayRefundBillList) {
            //查询日历日期
            long oid = dataEntity.getLong("org.id");
            long taxationsysId = dataEntity.getLong("taxationsys.id");
            long taxcategoryId = dataEntity.getLong("taxcategory.id");
            long taxareagroupId = dataEntity.getLong("taxareagroup.id");
            Date skssqq = dataEntity.getDate("skssqq");
            Date skssqz = dataEntity.getDate("skssqz");
            // With no calendar data, paymentenddate keeps whatever value the bill already had.
            if (ObjectUtils.isNotEmpty(taxcalendarMap)) {
                //有申报日历
                dataEntity.set("paymentenddate", GtcpTaxCalendarBussiness.queryTaxCalendarJkjzrq(oid, taxationsysId, taxcategoryId,
                        taxareagroupId, skssqq, skssqz, taxcalendarMap));
            }
        }
        // The draft update, the bill saves and the deletions run inside the surrounding
        // transaction; on any exception the error is shown and rethrown so the transaction fails.
        try {
            SaveServiceHelper.update(updateObject);
            SaveServiceHelper.save(updateTaxpayRefundBillList.toArray(new DynamicObject[0]));
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("gtcp_taxpay_refund_bill"), deleteTaxpayRefundBillList.toArray(new Long[0]));
            operationResult.setMessage("success");
            operationResult.setSuccess(true);
            OperatorDialogUtils.operateDialog(templateType, dataEntityName, ResManager.loadKDString("确认缴/退税", "GtcpDeclarePayRefundConfirmOp_0", "taxc-gtcp", new Object[0]), String.format(ResManager.loadKDString("编号%s,确认缴/退税成功", "GtcpDeclarePayRefundConfirmOp_1", "taxc-gtcp", new Object[0]), updateObject.getString("billno")));
        } catch (Exception ex) {
            operationResult.setMessage(ex.getMessage() + SEPARATOR);
            operationResult.setSuccess(false);
            OperatorDialogUtils.operateDialog(templateType, dataEntityName, ResManager.loadKDString("确认缴/退税", "GtcpDeclarePayRefundConfirmOp_0", "taxc-gtcp", new Object[0]), ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String draftId = getOption().getVariableValue("id");
        // Queried after the transaction, so for "nopayrefund" the deleted bills are gone and no
        // message is sent; for "payrefund" the message carries only this draft id.
        DynamicObject[] taxPayRefunds = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIdList(Collections.singletonList(Long.parseLong(draftId)));
        if (EmptyCheckUtils.isNotEmpty(taxPayRefunds)) {
            //发送缴退税MQ
            OverSeaMQSender.sendMQ(Collections.singletonList(Long.parseLong(draftId)), 1532683517396254720L, "payrefund", billEntityType.getName());
        }
    }
}
