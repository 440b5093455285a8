// Stand-in for the base tax module's tax code data service, over the in-memory store.
package kd.taxc.bdtaxr.common.helper.bastax.taxccode;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCodeDataServiceHelper {

    /** The bdtaxr_taxcode rows of the given numbers. */
    public static TaxResult<List<DynamicObject>> loadTaxcCodeByNumbers(List<String> numbers) {
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load("bdtaxr_taxcode", "id,number",
                new QFilter[]{new QFilter("number", "in", numbers)})));
    }
}
