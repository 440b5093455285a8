/*
 * Cancels confirmed payment or refund on a batch of tax declaration drafts.
 * beginOperationTransaction reloads the selected drafts and asks GtcpDraftBussiness for each
 * draft's configured amount cells. It then sorts the drafts into those that may be cancelled and
 * those rejected for missing org permission, for not yet being confirmed, or for having zero tax
 * with all-zero cells and a no-payment status. Passing drafts get their rows reset to
 * "unpayrefund", and their linked gtcp_taxpay_refund_bill records go back to an unpaid or
 * unrefunded state before both are saved. Rejected ids are dropped from the operation's success
 * list, which afterExecuteOperationTransaction then uses to send the message-queue notifications.
 */
package kd.taxc.gtcp.opplugin.declare;

import java.math.BigDecimal;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.GtcpDeclarePayRefundEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.gtcp.business.draft.GtcpDraftBussiness;
import kd.taxc.gtcp.business.taxpayrefund.GtcpTaxPayRefundBussiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 申报草稿批量取消缴/退税
 */
public class GtcpDeclareListUnPayRefundOp extends AbstractOperationServicePlugIn {
    /**
     * Platform line separator, used to put each rejected draft's message on its own line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks the framework to load these extra entry fields onto the data entities; the
        // transaction step still reloads full drafts from the database with its own field list.
        e.getFieldKeys().addAll(Arrays.asList("declarestatus", "payrefundstatus", "bqybtse", "templatetype"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("unpayrefund".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            // Ids of the selected drafts; the reload below fetches their full state, including the
            // entry rows' status, tax amount and the dates that are reset later.
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            String selectFields = "id,billno,billstatus,generatebusinessdoc,businessdocno,auditor,templatetype,draftstatus,templateid,datatype,nsrsbh,nsrmc,taxtype,org,currentperiodamount,currentyearamount,taxsystem,skssqq,skssqz,accountsettype,remarks,modifier,auditdate,createtime,modifytime,creator,entryentity,entryentity.declarestatus,entryentity.payrefundstatus,entryentity.bqybtse,taxareagroup,entryentity.declaredate,entryentity.payrefunddate";
            DynamicObject[] declares = BusinessDataServiceHelper.load("gtcp_normal_draft_list", selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<String> allDraftBillno = new ArrayList<>(16);
                Map<Long, Boolean> allRowTabIsZeroMap = new HashMap<>(16);
                Map<Long, List<String>> queryParamAllRowMap = new HashMap<>();
                String templateType = "";
                String dataEntityName = "";
                for (DynamicObject declare : declares) {
                    // The enum is looked up by template, tax system and tax type; when nothing
                    // matches, the draft is left out of queryParamAllRowMap and never gets a
                    // zero-check result.
                    GtcpDeclarePayRefundEnum payEnum = GtcpDeclarePayRefundEnum.getGtcpDeclarePayEnumByMultiCondition(declare.getString("templatetype.id"), declare.getString("taxsystem.id"), declare.getString("taxtype.id"));
                    // templateType and dataEntityName are overwritten on each pass, so the dialogs
                    // at the end use the values of the last loaded draft.
                    templateType = declare.getString("templatetype.id");
                    dataEntityName = declare.getDataEntityType().getName();
                    allDraftBillno.add(declare.getString("billno"));
                    if (ObjectUtils.isNotEmpty(payEnum)) {
                        queryParamAllRowMap.put(declare.getLong("id"), payEnum.getRowColumn());
                    }
                }
                // Gives, per draft id, a map of cell key to amount string for the row and column
                // cells the enum names.
                Map<Long, Map<String, String>> allRowResultMap = GtcpDraftBussiness.batchFixCellValue(queryParamAllRowMap);
                for (Map.Entry<Long, Map<String, String>> entry : allRowResultMap.entrySet()) {
                    //判断取数结果是否全为0
                    boolean isAllZero = true;
                    for (Map.Entry<String, String> amountRow : entry.getValue().entrySet()) {
                        // Blank values count as zero. For example, cells "", "0.00" and "0" leave
                        // isAllZero true, while a single "12.5" sets it false and ends the scan.
                        BigDecimal bigDecimal = StringUtil.isNotBlank(amountRow.getValue()) ? new BigDecimal(amountRow.getValue()) : BigDecimal.ZERO;
                        if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                            isAllZero = false;
                            break;
                        }
                    }
                    allRowTabIsZeroMap.put(entry.getKey(), isAllZero);
                }
                List<Long> allDataList = new ArrayList<>(16);
                List<Long> passList = new ArrayList<>();
                List<Long> noPassList = new ArrayList<>();
                List<Long> noPassPerList = new ArrayList<>();
                List<Long> noPassStatusList = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    Long draftId = declare.getLong("id");
                    allDataList.add(draftId);
                    DynamicObjectCollection collection = declare.getDynamicObjectCollection("entryentity");
                    // Org permission of the current user for the cancel action on
                    // gtcp_taxpay_refund_bill.
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("gtcp", "gtcp_taxpay_refund_bill", "3OWI=VKD2X1P");
                    // A draft passes this check when the user holds permission for all orgs, or
                    // when the permitted org set is non-empty and contains the draft's org;
                    // otherwise it is rejected for permission.
                    if (hasPermOrgResult.hasAllOrgPerm() || (!ObjectUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && (!ObjectUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs()) || hasPermOrgResult.getHasPermOrgs().contains(declare.getLong("org.id"))))) {
                        for (DynamicObject row : collection) {
                            //尚未确认缴/退税
                            if ("unpayrefund".equals(row.getString("payrefundstatus"))) {
                                noPassStatusList.add(draftId);
                                break;
                            }
                            // A draft with no entry in allRowTabIsZeroMap never meets this rule
                            // and passes; a draft can be added once for each matching row.
                            if (row.getBigDecimal("bqybtse").compareTo(BigDecimal.ZERO) == 0
                                    && null != allRowTabIsZeroMap.get(draftId) && allRowTabIsZeroMap.get(draftId)
                                    && "nopayrefund".equals(row.getString("payrefundstatus"))) {
                                //税额为0、取数全为0且无需缴退税，不可取消
                                noPassList.add(draftId);
                            }
                        }
                    } else {
                        noPassPerList.add(draftId);
                    }
                }
                //全部不通过添加没权限的与本次不可操作的
                noPassList.addAll(noPassStatusList);
                noPassList.addAll(noPassPerList);
                // passList holds every loaded draft id that is not in noPassList, and it selects
                // the refund bills to reset.
                passList = (List<Long>) CollectionUtils.subtract(allDataList, noPassList);
                //update 申报草稿
                List<DynamicObject> updateList = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    Long draftId = declare.getLong("id");
                    String billNo = declare.getString("billno");
                    //不通过的记录提示信息
                    if (noPassList.contains(draftId)) {
                        // The reason is chosen in this order: not yet confirmed, then no
                        // permission, and otherwise the zero-amount rule.
                        message.append(noPassStatusList.contains(draftId) ? String.format(ResManager.loadKDString("当前数据尚未确认缴/退税：%1$s。", "GtcpDeclareListUnPayRefundOp_0", "taxc-gtcp", new Object[0]), billNo) : (noPassPerList.contains(draftId) ? String.format(ResManager.loadKDString("编号%1$s,当前用户无'取消缴/退税'的权限，请联系管理员。", "GtcpDeclareListUnPayRefundOp_4", "taxc-gtcp", new Object[0]), billNo) : String.format(ResManager.loadKDString("当前数据不可取消缴/退税：%1$s。", "GtcpDeclareListUnPayRefundOp_1", "taxc-gtcp", new Object[0]), billNo))).append(SEPARATOR);
                    } else {
                        //更新通过list
                        DynamicObjectCollection collection = declare.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : collection) {
                            // Every row of a passing draft is reset with its date cleared; a later
                            // cancel on the same draft is then rejected as not yet confirmed.
                            row.set("payrefundstatus", "unpayrefund");
                            row.set("payrefunddate", null);
                        }
                        updateList.add(declare);
                    }
                }
                //update 纳税事项(gtcp_taxpay_refund_bill)
                DynamicObject[] taxPayRefunds = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIdList(passList);
                Arrays.stream(taxPayRefunds).forEach(refund -> {
                    // "pay" becomes "nopay" and "refund" becomes "norefund"; other statuses stay
                    // as they are, but every bill's date is cleared.
                    if (StringUtil.equalsIgnoreCase(refund.getString("payrefstatus"), "pay")) {
                        refund.set("payrefstatus", "nopay");
                    } else if (StringUtil.equalsIgnoreCase(refund.getString("payrefstatus"), "refund")) {
                        refund.set("payrefstatus", "norefund");
                    }
                    refund.set("payrefunddate", null);
                });
                //update
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
                SaveServiceHelper.save(taxPayRefunds);
                if (ObjectUtils.isNotEmpty(noPassList)) {
                    // Removing the rejected ids keeps them out of the notifications sent in
                    // afterExecuteOperationTransaction.
                    operationResult.getSuccessPkIds().removeAll(noPassList);
                }
                String msg = message.toString();
                // Any rejection shows the collected messages and marks the whole operation
                // unsuccessful, skipping the success dialog.
                if (StringUtils.isNotBlank(msg)) {
                    OperatorDialogUtils.operateDialog(templateType, dataEntityName, ResManager.loadKDString("取消缴/退税", "GtcpDeclareListUnPayRefundOp_2", "taxc-gtcp", new Object[0]), msg);
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                    return;
                }
                // Only reached when nothing was rejected, so every loaded bill number is listed as
                // cancelled.
                String successDraftBillNo = StringUtil.join(allDraftBillno, ",");
                OperatorDialogUtils.operateDialog(templateType, dataEntityName, ResManager.loadKDString("取消缴/退税", "GtcpDeclareListUnPayRefundOp_2", "taxc-gtcp", new Object[0]), String.format(ResManager.loadKDString("编号%s,取消缴/退税成功", "GtcpDeclareListUnPayRefundOp_3", "taxc-gtcp", new Object[0]), successDraftBillNo));
                operationResult.setSuccess(true);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if ("unpayrefund".equals(e.getOperationKey())) {
            // Success ids arrive as Objects and are parsed through their string form into Longs.
            List<Long> successIds = operationResult.getSuccessPkIds().stream().map(pkId -> Long.parseLong(pkId.toString())).collect(Collectors.toList());
            DynamicObject[] taxPayRefunds = GtcpTaxPayRefundBussiness.queryTaxPayRefundsByDraftIdList(successIds);
            // The refund-bill query only decides whether to send; the message itself carries the
            // draft ids.
            if (EmptyCheckUtils.isNotEmpty(taxPayRefunds)) {
                //发送缴退税MQ
                OverSeaMQSender.sendMQ(successIds, 1532683517396254720L, "unpayrefund", billEntityType.getName());
            }
            // 发送取消实缴MQ
            DynamicObject[] dataEntities = e.getDataEntities();
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(dataEntities)){
                return;
            }
            // Only entities still in the success list take part in the cancel-payment message.
            List<Long> idList = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).filter(successIds::contains).collect(Collectors.toList());
            TaxResult<List<DynamicObject>> listTaxResult = DeclareMainServiceHelper.queryDeclareMainByIds(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()), idList);
            // An empty or failed query result ends the method without sending the cancel-payment
            // message.
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult)) {
                return;
            }
            if (!listTaxResult.isSuccess() || kd.bos.dataentity.utils.ObjectUtils.isEmpty(listTaxResult.getData())) {
                return;
            }
            Map<Long, Map<String, Object>> params = new HashMap<>(16);
            for (Long id : idList) {
                // Each draft gets the same parameter map, which asks for its payment status to
                // become "unpaid".
                Map<String, Object> param = new HashMap<>(16);
                param.put("paystatus", "unpaid");
                params.put(id, param);
            }
            MultiDeclareMQSender.sendMQ(listTaxResult.getData().toArray(new DynamicObject[0]), "cancelpay", params);
        }
    }
}
