/*
 * Checks and finishes the "confirmdeclare" operation on bills of gtcp_normal_draft_list. Inside
 * the transaction it reloads the selected bills with their entry rows and requires each bill to
 * have billstatus "C" and every entry row to be in declarestatus "editing". Each failing bill adds
 * one message. If there is any message, a dialog is shown and the operation is marked failed.
 * After the transaction it looks up the declare-main records for the same ids and sends an "apply"
 * message that sets declarestatus to "declared" for each bill id.
 */
package kd.taxc.gtcp.opplugin.declare;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * Description:单据申报插件
 *
 */
public class GtcpDeclareListApplyOp extends AbstractOperationServicePlugIn {

    /**
     * Appended after each message so that each failing bill appears on its own line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Makes sure these fields are loaded on the entities the operation receives.
        e.getFieldKeys().addAll(Arrays.asList("declarestatus","payrefundstatus","templatetype","draftpurpose"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("confirmdeclare".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            // The primary keys are used to reload the full bills, including entry rows and their
            // status fields, rather than working from the partial field set passed in.
            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

            DynamicObject[] declares = BusinessDataServiceHelper.load("gtcp_normal_draft_list",
                    "id,billno,billstatus,generatebusinessdoc,businessdocno,auditor,templatetype,draftstatus,templateid,datatype,nsrsbh,nsrmc,taxtype,org,currentperiodamount,currentyearamount,taxsystem,skssqq,skssqz,accountsettype,remarks,modifier,auditdate,"
                            + "createtime,modifytime,creator,entryentity,entryentity.declarestatus,entryentity.payrefundstatus,entryentity.bqybtse,taxareagroup,entryentity.declaredate,entryentity.payrefunddate",
                    new QFilter[]{new QFilter("id", "in", pkIds)});

            // If no bill is found, no check runs and operationResult is not changed here.
            if (declares != null && declares.length > 0) {
                String templateType = "";
                String dataEntityName = "";
                for (DynamicObject declare : declares) {
                    // Both values are overwritten on each pass, so the dialog uses the template
                    // type and entity name of the last bill loaded.
                    templateType = declare.getString("templatetype.id");
                    dataEntityName = declare.getDataEntityType().getName();
                    String billNo = declare.getString("billno");
                    DynamicObjectCollection collection = declare.getDynamicObjectCollection("entryentity");
                    // 申报状态必须是未申报
                    if ("C".equalsIgnoreCase(declare.getString("billstatus"))) {
                        // At most one message per bill: the loop stops at the first row that is
                        // not "editing". For example, rows editing, declared, declared give a
                        // single message.
                        for (DynamicObject row : collection) {
                            if (!"editing".equals(row.getString("declarestatus"))) {
                                message.append(String.format(ResManager.loadKDString("\u4ec5\u7533\u62a5\u72b6\u6001\u4e3a\u672a\u7533\u62a5\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7533\u62a5\uff0c\u5f53\u524d\u6570\u636e\u4e0d\u7b26\u5408\u6761\u4ef6\uff1a %1$s\u3002", "GtcpDeclareListApplyOp_1", "taxc-gtcp"), billNo)).append(SEPARATOR);
                                break;
                            }
                        }
                    } else {
                        message.append(String.format(ResManager.loadKDString("\u4ec5\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7533\u62a5\uff0c\u5f53\u524d\u6570\u636e\u4e0d\u7b26\u5408\u6761\u4ef6\uff1a %1$s\u3002", "GtcpDeclareListApplyOp_0", "taxc-gtcp"), billNo)).append(SEPARATOR);
                    }
                }
                String msg = message.toString();
                // One failing bill blocks the whole batch, so valid bills in the same selection
                // are not confirmed either. The message is hidden because the dialog already shows
                // it.
                if (StringUtils.isNotBlank(msg)) {
                    OperatorDialogUtils.operateDialog(templateType, dataEntityName,ResManager.loadKDString("\u786e\u8ba4\u7533\u62a5", "GtcpDeclareListApplyOp_2","taxc-gtcp"), msg);
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                    return;
                } else {
                    operationResult.setSuccess(true);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction without checking the operation key.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (!ObjectUtils.isEmpty(dataEntities)){
            List<Long> idList = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
            // The model id comes from the TSD001 entry of MultiTableEnum; the bill ids are used to
            // find the matching declare-main records.
            TaxResult<List<DynamicObject>> listTaxResult = DeclareMainServiceHelper.queryDeclareMainByIds(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()), idList);
            // The message is sent only when the query succeeds and returns data; otherwise nothing
            // is sent and no error is raised.
            if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())){
                // The params are keyed by bill id, and each bill gets the same single entry,
                // declarestatus = "declared".
                Map<Long, Map<String, Object>> params = new HashMap<>(16);
                for(DynamicObject dynamicObject : dataEntities){
                    Map<String, Object> param = new HashMap<>(16);
                    param.put("declarestatus", "declared");
                    params.put(dynamicObject.getLong("id"), param);
                }
                MultiDeclareMQSender.sendMQ(listTaxResult.getData().toArray(new DynamicObject[0]), "apply", params);
            }
        }
    }
}
