// Stand-in for the base tax module's tax calendar query (tctb_taxcalendar), over the in-memory store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcalendarlist;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxCalendarListDataServiceHelper {

    /**
     * The calendar rows of each param map's org, system, category and area group, keyed
     * "taxationsys_taxcategory_taxareagroup_org" where rows are found; a null date leaves that end of the period open.
     */
    public static TaxResult<Map<String, List<DynamicObject>>> queryTaxCalendarListByDateAndTaxFields(Date skssqq, Date skssqz,
                                                                                                 List<Map<String, Object>> paramsList) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        for (Map<String, Object> params : paramsList) {
            Object orgId = params.get("key_orgId");
            Object taxationsys = params.get("taxationsys");
            Object taxcategory = params.get("taxcategory");
            Object taxareagroup = params.get("taxareagroup");
            QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("taxationsys", "=", taxationsys))
                    .and(new QFilter("taxcategory", "=", taxcategory)).and(new QFilter("taxareagroup", "=", taxareagroup));
            if (skssqq != null) {
                filter.and(new QFilter("skssqq", ">=", skssqq));
            }
            if (skssqz != null) {
                filter.and(new QFilter("skssqz", "<=", skssqz));
            }
            DynamicObject[] rows = BusinessDataServiceHelper.load("tctb_taxcalendar", "id", filter.toArray());
            if (rows.length > 0) {
                result.put(taxationsys + "_" + taxcategory + "_" + taxareagroup + "_" + orgId, Arrays.asList(rows));
            }
        }
        return TaxResult.success(result);
    }
}
