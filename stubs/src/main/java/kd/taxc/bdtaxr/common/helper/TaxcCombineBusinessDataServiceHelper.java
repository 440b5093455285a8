// Stand-in for the base tax module's combined tax main queries, over the in-memory store.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineBusinessDataServiceHelper {

    /** The distinct taxation system ids of the orgs' tax mains, in a list the caller may change. */
    public static TaxResult<List<Long>> queryTaxcMaintaxationsysIdsByOrgIds(List<Long> orgIds) {
        List<Long> sysIds = Arrays.stream(BusinessDataServiceHelper.load("tctb_tax_main", "taxationsys",
                        new QFilter("orgid", "in", orgIds).toArray()))
                .map(taxMain -> taxMain.getLong("taxationsys.id")).distinct().collect(Collectors.toList());
        return TaxResult.success(new ArrayList<>(sysIds));
    }
}
