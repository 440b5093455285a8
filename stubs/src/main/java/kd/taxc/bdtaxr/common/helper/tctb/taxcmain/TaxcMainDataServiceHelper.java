// Stand-in for the base tax module's tax main queries (tctb_tax_main: tax types and overseas income rows), over the in-memory store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    /** The declaration periods (deadline) of the tax main's row for the tax type; a fail result when there is no tax main. */
    public static TaxResult<String> queryTaxcMainCategoryByOrgId(Long orgId, Long taxationsysId, Long categoryId) {
        DynamicObject taxMain = loadTaxMain(orgId, taxationsysId);
        if (taxMain == null) {
            return TaxResult.fail("No tax main for org " + orgId);
        }
        for (DynamicObject row : taxMain.getDynamicObjectCollection("entryentity")) {
            if (new QFilter("taxtype", "=", categoryId).test(row)) {
                return TaxResult.success(row.getString("deadline"));
            }
        }
        return TaxResult.success(null);
    }

    /** The overseas periods (hwsdeadline) of the rows of the tax type and area, only enabled rows when asked. */
    public static TaxResult<List<String>> queryHwsTaxlimitByOrgId(Long orgId, Long taxationsysId, Long categoryId, Long taxAreaId,
                                                               boolean onlyEnabled) {
        DynamicObject taxMain = loadTaxMain(orgId, taxationsysId);
        if (taxMain == null) {
            return TaxResult.fail("No tax main for org " + orgId);
        }
        QFilter filter = new QFilter("hwstaxtype", "=", categoryId).and(new QFilter("hwstaxarea", "=", taxAreaId));
        List<String> result = new ArrayList<>();
        for (DynamicObject row : taxMain.getDynamicObjectCollection("hwsentryentity")) {
            if ((!onlyEnabled || row.getBoolean("hwsenable")) && filter.test(row)) {
                result.add(row.getString("hwsdeadline"));
            }
        }
        return TaxResult.success(result);
    }

    /** Tax mains of the taxpayer orgs among the ids; the system, and an enabled overseas row of the category, only when given. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws(List<Long> orgIds, Long taxationsysId,
                                                                                               Long categoryId) {
        Set<Long> taxpayers = Arrays.stream(BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter("id", "in", orgIds).toArray()))
                .filter(taxOrg -> taxOrg.getBoolean("istaxpayer")).map(taxOrg -> taxOrg.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("orgid", "in", taxpayers);
        if (taxationsysId != null) {
            filter.and(new QFilter("taxationsys", "=", taxationsysId));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject taxMain : BusinessDataServiceHelper.load("tctb_tax_main", "id", filter.toArray())) {
            if (categoryId == null || taxMain.getDynamicObjectCollection("hwsentryentity").stream()
                    .anyMatch(row -> row.getBoolean("hwsenable") && new QFilter("hwstaxtype", "=", categoryId).test(row))) {
                result.add(taxMain);
            }
        }
        return TaxResult.success(result);
    }

    /** The org's tax main of the system; a fail result when there is none. */
    public static TaxResult<DynamicObject> queryHwsCategoryByOrgId(Long orgId, Long taxationsysId) {
        DynamicObject taxMain = loadTaxMain(orgId, taxationsysId);
        return taxMain == null ? TaxResult.fail("No tax main for org " + orgId) : TaxResult.success(taxMain);
    }

    private static DynamicObject loadTaxMain(Long orgId, Long taxationsysId) {
        DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new QFilter("orgid", "=", orgId).and(new QFilter("taxationsys", "=", taxationsysId)).toArray());
        return taxMains.length == 0 ? null : taxMains[0];
    }
}
