/*
 * Deletes tax pay-refund records and unwinds the draft and declaration state tied to them. Inside
 * the transaction, every pay-refund bill found for the drafts linked to the selected source 1
 * records is removed. Each of those drafts has all its entry rows reset to unpayrefund with no
 * date and is saved, and a cancelpay message carrying that pay status goes to the declaration
 * side. After the transaction, only deleted records that were in pay or refund status are
 * announced through the overseas message.
 */
package kd.taxc.gtcp.opplugin.payrefund;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.gtcp.business.draft.GtcpDraftBussiness;
import kd.taxc.gtcp.business.draft.GtcpFetchDataBussiness;
import kd.taxc.gtcp.business.taxpayrefund.GtcpTaxPayRefundBussiness;

import org.apache.commons.lang3.ObjectUtils;

public class GtcpTaxPayRefundDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto the operation's entities, and payrefstatus is the field the
        // after-transaction filter reads.
        e.getFieldKeys().addAll(Arrays.asList("org", "taxationsys", "taxareagroup", "taxcategory", "skssqq",
                "skssqz", "draftid", "amount", "datasouce", "payrefstatus"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> idList = new ArrayList<>(12);
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            idList.add(id);
        }
        // The records are requeried by id, and only the requeried rows decide which drafts are
        // affected.
        DynamicObject[] dynamicObjectCollection = GtcpTaxPayRefundBussiness.queryTaxPayRefundJgByIdList(idList);
        if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
            // 数据来源为1且关联了草稿的缴退税数据
            List<Long> drafIdList = Arrays.stream(dynamicObjectCollection).filter(item -> "1".equals(item.getString("datasouce")) && ObjectUtils.isNotEmpty(item.getString("draftid.id"))
                    && !StringUtil.equalsIgnoreCase(item.getString("draftid.id"), "0")).map(item -> item.getLong("draftid.id")).collect(Collectors.toList());
            // 根据草稿表的id 查询关联的缴退税数据
            DynamicObject[] dynamicObjects = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIdList(drafIdList);
            // 如果数据不为空，刪除以前生成的缴退税数据
            if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                // The ids come from the draft lookup rather than from the selection, so whatever
                // bills that lookup returns for these drafts are deleted.
                List<Long> ids = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
                DeleteServiceHelper.delete("gtcp_taxpay_refund_bill", new QFilter[]{new QFilter("id", "in", ids)});
            }
            // 同步修改草稿表的状态
            DynamicObject[] draftList = GtcpDraftBussiness.queryDraftMainDataByDraftId(drafIdList);
            if (ObjectUtils.isNotEmpty(draftList)) {
                // 修改状态为未缴退款
                // key为草稿表Id
                Map<Long, Map<String, Object>> params = new HashMap<>(12);
                // Every row of each linked draft is reset whatever its previous status, and each
                // draft id maps to the declaration pay status for unpayrefund.
                for (DynamicObject dynamicObject : draftList) {
                    for (DynamicObject row : dynamicObject.getDynamicObjectCollection("entryentity")) {
                        row.set("payrefundstatus", "unpayrefund");
                        row.set("payrefunddate", null);
                    }
                    Map<String, Object> param = new HashMap<>(12);
                    param.put("paystatus", GtcpFetchDataBussiness.declareMapTaxablePaystatus("unpayrefund"));
                    params.put(dynamicObject.getLong("id"), param);
                }
                // Unlike the cancel operation, the drafts are saved and the message sent without
                // checking any earlier save result.
                SaveServiceHelper.save(draftList);

                // 向申报产品发送取消缴款的MQ
                TaxResult<List<DynamicObject>> listTaxResult = DeclareMainServiceHelper.queryDeclareMainByIds(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()), drafIdList);
                // The message is sent only when the declaration lookup for the same draft ids
                // under the TSD001 model succeeds and returns data.
                if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult.getData())) {
                    MultiDeclareMQSender.sendMQ(listTaxResult.getData().toArray(new DynamicObject[0]), "cancelpay", params);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the delete key triggers a notice, and records in noneedpay, noneedrefund or any
        // unpaid status are left out, so deleting only such records sends nothing.
        if ("delete".equals(e.getOperationKey())) {
            List<DynamicObject> paidOrRefundedBills = Arrays.stream(e.getDataEntities()).filter(
                    entity -> StringUtil.equals("pay", entity.getString("payrefstatus"))
                            || StringUtil.equals("refund", entity.getString("payrefstatus"))).collect(Collectors.toList());
            // delete操作执行完后通知外部系统
            if (EmptyCheckUtils.isNotEmpty(paidOrRefundedBills)) {
                // The operation key, which is always delete here, is passed as the message type.
                OverSeaMQSender.sendMQForPayRefund(paidOrRefundedBills, e.getOperationKey());
            }
        }
    }

}
