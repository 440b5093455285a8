// Stand-in for the base tax module's taxation system service: bd_taxationsys rows from the store.
package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxAtionsysDataServiceHelper {

    /** The taxation systems of the ids; null ids give them all. */
    public static TaxResult<List<DynamicObject>> queryTaxAtionsysByIds(List<Long> ids) {
        QFilter filter = ids == null ? null : new QFilter("id", "in", ids);
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load("bd_taxationsys", "id,number,name", new QFilter[]{filter})));
    }
}
