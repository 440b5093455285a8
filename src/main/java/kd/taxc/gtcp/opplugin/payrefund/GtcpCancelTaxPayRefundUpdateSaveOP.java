/*
 * Cancels the confirmed pay/refund state of tax pay-refund records and rolls back the linked draft
 * and declaration state with it. A validator first rejects any selected record whose stored status
 * is not pay, refund, noneedpay or noneedrefund. Inside the transaction, each record's status is
 * reset and its pay-refund date cleared. For data source 1 records, the new draft status is
 * collected in a map keyed by draft id, either through a tax-type strategy or as a plain
 * unpayrefund entry. After the records are saved, the drafts are saved and a cancelpay message
 * goes to the declaration side. After the transaction, an overseas message is sent for the
 * unpayrefund key, and a log line is written for each record.
 */
package kd.taxc.gtcp.opplugin.payrefund;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.gtcp.business.draft.GtcpDraftBussiness;
import kd.taxc.gtcp.business.draft.GtcpFetchDataBussiness;
import kd.taxc.gtcp.business.taxpayrefund.GtcpTaxPayRefundBussiness;
import kd.taxc.gtcp.business.taxpayrefund.strategy.AbstractGtcpTaxPayRefundStrategy;
import kd.taxc.gtcp.business.taxpayrefund.strategy.GtcpTaxPayRefundStrategyFactory;

import org.apache.commons.lang3.ObjectUtils;

public class GtcpCancelTaxPayRefundUpdateSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The status is read from the records that a single batch query returns for all selected
        // ids, not from the entities passed to the operation.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                List<Object> idList = new ArrayList<>(12);
                for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    long id = dataEntity.getLong("id");
                    idList.add(id);
                }
                DynamicObjectCollection dynamicObjectCollection = GtcpTaxPayRefundBussiness.queryTaxPayRefundByIdList(idList);
                List<Long> isNotCheckList = new ArrayList<>(12);
                // If the query returns nothing, no id is flagged and every record passes; an id
                // the query does not return is never flagged either.
                if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        List<String> list = Arrays.asList("pay", "refund", "noneedpay", "noneedrefund");
                        String payrefstatus = dynamicObject.getString("payrefstatus");
                        if (!list.contains(payrefstatus)) {
                            isNotCheckList.add(dynamicObject.getLong("id"));
                        }
                    }
                }
                for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    long id = dataEntity.getLong("id");
                    // An entity gets a fatal error only when its record came back with a status
                    // outside the four confirmed values; for example, a record in nopay gets the
                    // message, while one in noneedrefund passes.
                    if (isNotCheckList.contains(id)) {
                        this.addFatalErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前数据尚未确认缴/退税。", "GtcpCancelTaxPayRefundUpdateSaveOP_0", "taxc-gtcp")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> idList = new ArrayList<>(12);
        List<Long> list = new ArrayList<>(12);
        // idList feeds the record query as Object values, while list keeps the same ids as Long
        // for the draft lookup.
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            idList.add(id);
            list.add(id);
        }
        DynamicObject[] dynamicObjectCollection = GtcpTaxPayRefundBussiness.queryTaxPayRefundJgByIdList(idList);
        if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
            // Only data source 1 records that point to a real draft (draftid set and its id not 0)
            // contribute a draft id; duplicates are kept when several records share one draft.
            List<Long> draftIdList = Arrays.asList(dynamicObjectCollection).stream().filter(item -> "1".equals(item.getString("datasouce")) && ObjectUtils.isNotEmpty(item.getString("draftid")) && !StringUtil.equalsIgnoreCase(item.getString("draftid.id"), "0")).map(item -> item.getLong("draftid.id")).collect(Collectors.toList());
            // The draft lookup gets both the draft ids and the ids being cancelled, and its result
            // is handed only to the strategy below.
            Map<String, List<DynamicObject>> draftNumbersMap = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIds(draftIdList, list);
            // ids lists every record found, whatever its source, and is passed to the strategy
            // along with draftNumbersMap.
            List<Long> ids = Arrays.asList(dynamicObjectCollection).stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            // key为草稿id，value为需要更新的状态
            Map<String, Map<String, Object>> backWriteMap = new HashMap<>(12);
            List<DynamicObject> updateList = new ArrayList<>(12);
            // Status mapping: pay and noneedpay become nopay, and any other status becomes
            // norefund, so refund and noneedrefund both end as norefund. The change stays in
            // memory until the save after the loop.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String datasouce = dynamicObject.getString("datasouce");
                String payrefstatus = dynamicObject.getString("payrefstatus");
                Long taxationsys = dynamicObject.getLong("taxationsys.id");
                Long taxcategory = dynamicObject.getLong("taxcategory.id");
                Long taxareagroup = dynamicObject.getLong("taxareagroup.id");

                // 修改数据库状态为 未缴退款
                dynamicObject.set("payrefstatus", ("pay".equals(payrefstatus) || "noneedpay".equals(payrefstatus)) ? "nopay" : "norefund");
                // 取消缴退税时，把缴退款日期置空
                dynamicObject.set("payrefunddate", null);

                // Source 2 records still carry the reset status and date and are saved below; they
                // only skip the draft write-back.
                if ("2".equals(datasouce)) {
                    continue;
                }
                // A source 1 record whose draft failed the filter above, for instance one with
                // draft id 0, gets no entry in backWriteMap.
                if ("1".equals(datasouce) && draftIdList.contains(dynamicObject.getLong("draftid.id"))) {
                    // The strategy is chosen from the tax system number and the tax category
                    // number; when the factory returns nothing, control falls to the plain branch.
                    AbstractGtcpTaxPayRefundStrategy payRefundStrategy = GtcpTaxPayRefundStrategyFactory.getGtcpTaxPayRefundStrategyEnumByType(dynamicObject.getString("taxationsys.number"), dynamicObject.getString("taxcategory.number"));
                    // When a strategy exists and its checkNoCommonTaxtype check passes, the
                    // strategy fills backWriteMap for this draft, with draftNumbersMap and ids as
                    // its input.
                    if (!ObjectUtils.isEmpty(payRefundStrategy) && payRefundStrategy.checkNoCommonTaxtype(taxationsys, taxcategory, taxareagroup, datasouce, null)) {
                        payRefundStrategy.cancelTaxRefundRelationSbDraftStatus(dynamicObject, draftNumbersMap, ids, backWriteMap);
                    } else {
                        // Plain branch: the draft is marked unpayrefund with no date, and a later
                        // record on the same draft replaces this entry.
                        String draftId = dynamicObject.getString("draftid.id");
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("updateStatus", "unpayrefund");
                        map.put("updateDate", null);
                        map.put("taxationsys", taxationsys);
                        map.put("taxcategory", taxcategory);
                        backWriteMap.put(draftId, map);
                    }
                }
            }
            // Only drafts in both draftIdList and backWriteMap are updated.
            if (ObjectUtils.isNotEmpty(backWriteMap)) {
                //更新草稿表的状态
                DynamicObject[] dynamicObjects = GtcpDraftBussiness.queryDraftMainDataByDraftId(draftIdList);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String id = dynamicObject.getString("id");
                    Map<String, Object> objectMap = backWriteMap.get(id);
                    // An entry whose map is empty counts as missing, so that draft is left out of
                    // updateList.
                    if (!ObjectUtils.isEmpty(objectMap)) {
                        Object updateDate = objectMap.get("updateDate");
                        Object updateStatus = objectMap.get("updateStatus");
                        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                        // A draft without an entryentity collection gets no row changes but is
                        // still added to updateList and saved.
                        if (null != collection) {
                            for (DynamicObject row : collection) {
                                row.set("payrefundstatus", updateStatus);
                                row.set("payrefunddate", updateDate);
                            }
                        }
                        updateList.add(dynamicObject);
                    }
                }
            }
            // The records are saved first; the drafts are saved and the message sent only if this
            // save returns at least one saved object.
            Object[] save = SaveServiceHelper.save(dynamicObjectCollection);
            if (save.length > 0) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));

                // 向申报产品发送取消缴款的MQ
                TaxResult<List<DynamicObject>> listTaxResult = DeclareMainServiceHelper.queryDeclareMainByIds(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()), draftIdList);
                // Declaration mains are looked up for the same draft ids under the TSD001 model,
                // and the message goes out only when the result exists, reports success and holds
                // data.
                if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult.getData())) {
                    Map<Long, Map<String, Object>> params = new HashMap<>(12);
                    if (ObjectUtils.isNotEmpty(backWriteMap)) {
                        backWriteMap.entrySet().stream().forEach(entry -> {
                            String entrykey = entry.getKey();
                            Map<String, Object> value = entry.getValue();
                            // Each backWriteMap entry that has an updateStatus becomes a paystatus
                            // parameter keyed by draft id; for example, key "12" with unpayrefund
                            // becomes 12 mapped to the declaration pay status for unpayrefund.
                            // Each key must parse as a long.
                            if (ObjectUtils.isNotEmpty(value) && value.containsKey("updateStatus")) {
                                // 转换成申报表的缴款状态
                                String paystatus = GtcpFetchDataBussiness.declareMapTaxablePaystatus(value.get("updateStatus").toString());
                                Map<String, Object> param = new HashMap<>(12);
                                param.put("paystatus", paystatus);
                                params.put(Long.parseLong(entrykey), param);
                            }
                        });
                    }
                    // Drafts found by the declaration query but absent from params are still
                    // included in the cancelpay message.
                    MultiDeclareMQSender.sendMQ(listTaxResult.getData().toArray(new DynamicObject[0]), "cancelpay", params);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The overseas message is sent only for the unpayrefund key, and it uses records reloaded
        // by primary key rather than the entities passed in.
        if ("unpayrefund".equals(e.getOperationKey())) {
            DynamicObject[] dynamicObjects = GtcpTaxPayRefundBussiness.queryTaxPayRefundJgByIdList(
                    Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            OverSeaMQSender.sendMQForPayRefund(Arrays.asList(dynamicObjects), "unpayrefund");
        }

        String name = ResManager.loadKDString("取消缴/退税", "GtcpCancelTaxPayRefundUpdateSaveOP_1", "taxc-gtcp");
        String description = ResManager.loadKDString("取消缴/退税成功：%s", "GtcpCancelTaxPayRefundUpdateSaveOP_2", "taxc-gtcp");
        // One operation log line is written per record, with its bill number filled into the
        // success text, and this runs for every operation key.
        for (DynamicObject dynamicObject : dataEntities) {
            OperatorDialogUtils.operateDialog("Overseas_VAT", dynamicObject.getDataEntityType().getName(), name, String.format(description, dynamicObject.getString("billno")));
        }
    }
}
