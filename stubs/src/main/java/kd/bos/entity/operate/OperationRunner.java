// Stand-in for the host platform's operation service: runs an operation plug-in on bills in the host's event order.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationRunner {

    private OperationRunner() {
    }

    /**
     * Runs the operation on the bills (at least one, all of one entity). Bills a validator reports are
     * dropped; a result set to failed in beginOperationTransaction stops the run there.
     */
    public static OperationResult run(AbstractOperationServicePlugIn plugIn, String operationKey, OperateOption option,
                                      DynamicObject... bills) {
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        for (DynamicObject bill : bills) {
            // As on the host, a new bill holds its id before the validators run.
            InMemoryStore.assignIds(bill);
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        plugIn.initialize(bills[0].getDataEntityType(), option, result);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(entities);
            validator.validate();
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (entity.getErrors().isEmpty()) {
                passed.add(entity.getDataEntity());
            } else {
                result.getValidateErrors().addAll(entity.getErrors());
                result.getSuccessPkIds().remove(entity.getDataEntity().getPkValue());
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(rows));
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, rows));
        if (!result.isSuccess()) {
            return result;
        }
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(rows[0].getDataEntityType(), passed.stream().map(DynamicObject::getPkValue).toArray());
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, rows));
        return result;
    }
}
