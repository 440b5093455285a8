// Stand-in for the base tax module's tax category data service, over the in-memory store.
package kd.taxc.bdtaxr.common.helper.bd.taxcategory;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxCategoryDataServiceHelper {

    /** The bd_taxcategory rows of the given numbers. */
    public static TaxResult<List<DynamicObject>> queryTaxCategoryByNums(List<String> numbers) {
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load("bd_taxcategory", "id,number",
                new QFilter[]{new QFilter("number", "in", numbers)})));
    }
}
