/*
 * Checks and finishes the "confirmpayrefund" operation on bills of gtcp_normal_draft_list. Inside
 * the transaction it reloads the selected bills and requires every entry row to have declarestatus
 * "declared" and payrefundstatus "unpayrefund". Each failing bill adds one message; any message
 * shows a dialog and fails the whole operation. After the transaction it finds the declare-main
 * records for the bill ids and sends a "pay" message. That message gives each bill a paystatus
 * worked out from the first entry row's bqybtse.
 */
package kd.taxc.gtcp.opplugin.declare;

import java.math.BigDecimal;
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
 * Description:单据确认缴/退税插件
 *
 */
public class GtcpDeclareListPayRefundOp extends AbstractOperationServicePlugIn {

    /**
     * Appended after each message so that each failing bill appears on its own line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // bqybtse is loaded here because afterExecuteOperationTransaction reads it from the entry
        // rows.
        e.getFieldKeys().addAll(Arrays.asList("declarestatus","payrefundstatus","bqybtse","templatetype"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("confirmpayrefund".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

            // The bills are reloaded by primary key to get their entry rows with declarestatus and
            // payrefundstatus.
            DynamicObject[] declares = BusinessDataServiceHelper.load("gtcp_normal_draft_list",
                    "id,billno,billstatus,generatebusinessdoc,businessdocno,auditor,templatetype,draftstatus,templateid,datatype,nsrsbh,nsrmc,taxtype,org,currentperiodamount,currentyearamount,taxsystem,skssqq,skssqz,accountsettype,remarks,modifier,auditdate,"
                            + "createtime,modifytime,creator,entryentity,entryentity.declarestatus,entryentity.payrefundstatus,entryentity.bqybtse,taxareagroup,entryentity.declaredate,entryentity.payrefunddate",
                    new QFilter[]{new QFilter("id", "in", pkIds)});

            // If no bill is found, no check runs and operationResult is not changed here.
            if (declares != null && declares.length > 0) {
                String templateType = "";
                String dataEntityName = "";
                for (DynamicObject declare : declares) {
                    // Both values are overwritten on each pass, so the dialog uses the last bill's
                    // template type and entity name.
                    templateType = declare.getString("templatetype.id");
                    dataEntityName = declare.getDataEntityType().getName();
                    String billNo = declare.getString("billno");
                    DynamicObjectCollection collection = declare.getDynamicObjectCollection("entryentity");
                    // Unlike the declare check, billstatus is not tested; only the entry rows are.
                    for (DynamicObject row : collection) {
                        // The declare status is checked before the pay/refund status. The first
                        // failing row adds one message and stops the loop. For example, rows
                        // (declared, unpayrefund) and (declared, paid) give one pay/refund message
                        // for that bill.
                        if (!"declared".equals(row.getString("declarestatus"))) {
                            message.append(String.format(ResManager.loadKDString("\u4ec5\u7533\u62a5\u72b6\u6001\u4e3a\u5df2\u7533\u62a5\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7f34/\u9000\u7a0e\uff0c\u5f53\u524d\u6570\u636e\u4e0d\u7b26\u5408\u6761\u4ef6\uff1a %1$s\u3002", "GtcpDeclareListPayRefundOp_0", "taxc-gtcp"), billNo)).append(SEPARATOR);
                            break;
                        } else {
                            if (!"unpayrefund".equals(row.getString("payrefundstatus"))) {
                                message.append(String.format(ResManager.loadKDString("\u4ec5\u7f34/\u9000\u7a0e\u72b6\u6001\u4e3a\u672a\u7f34\u9000\u7684\u6570\u636e\u53ef\u786e\u8ba4\u7f34/\u9000\u7a0e\uff0c\u5f53\u524d\u6570\u636e\u4e0d\u7b26\u5408\u6761\u4ef6\uff1a %1$s\u3002", "GtcpDeclareListPayRefundOp_1", "taxc-gtcp"), billNo)).append(SEPARATOR);
                                break;
                            }
                        }
                    }
                }
                String msg = message.toString();
                // Any message blocks the whole selection. The message is hidden because the dialog
                // already displays it.
                if (StringUtils.isNotBlank(msg)) {
                    OperatorDialogUtils.operateDialog(templateType, dataEntityName,ResManager.loadKDString("\u786e\u8ba4\u7f34/\u9000\u7a0e", "GtcpDeclareListPayRefundOp_2","taxc-gtcp"), msg);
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
        if (!ObjectUtils.isEmpty(dataEntities)) {
            List<Long> idList = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
            TaxResult<List<DynamicObject>> listTaxResult = DeclareMainServiceHelper.queryDeclareMainByIds(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()), idList);
            // The message is sent only when the declare-main query succeeds with data; otherwise
            // nothing is sent.
            if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                Map<Long, Map<String, Object>> params = new HashMap<>(16);
                for (DynamicObject dynamicObject : dataEntities) {
                    Map<String, Object> param = new HashMap<>(16);
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    // "paid" is the default and is also what a bill with no entry rows gets.
                    String paystatus = "paid";
                    if (!ObjectUtils.isEmpty(entryentity)) {
                        // Only the first entry row decides. compareTo ignores scale, so 0.00 gives
                        // "nopay", while 150.00 or -20.00 leaves "paid".
                        if (BigDecimal.ZERO.compareTo(entryentity.get(0).getBigDecimal("bqybtse")) == 0) {
                            paystatus = "nopay";
                        }
                    }
                    param.put("paystatus", paystatus);
                    params.put(dynamicObject.getLong("id"), param);
                }
                // The declare-main records go out with the action "pay", and the params are keyed
                // by bill id.
                MultiDeclareMQSender.sendMQ(listTaxResult.getData().toArray(new DynamicObject[0]), "pay", params);
            }
        }
    }
}
