// Stand-in for the base tax module's declare main service: the declare mains of a model, by id.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class DeclareMainServiceHelper {

    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(Long modelId, List<Long> ids) {
        for (MultiTableEnum model : MultiTableEnum.values()) {
            if (model.getId().equals(modelId)) {
                return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load(model.getModel(), "id",
                        new QFilter[]{new QFilter("id", "in", ids)})));
            }
        }
        return TaxResult.fail("Unknown model: " + modelId);
    }
}
