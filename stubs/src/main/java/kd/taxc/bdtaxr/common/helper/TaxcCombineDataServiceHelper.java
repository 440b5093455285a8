// Stand-in for the base tax module's combined tax org and tax main queries with the user's permission, over the in-memory store.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class TaxcCombineDataServiceHelper {

    /** Valid taxpayer tax orgs the user may use that are identified in the system; only that system's entry rows are kept. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIsTaxpayerWithPerm(long userId, Long taxationSysId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject taxOrg : taxpayerOrgs(userId, "1", false)) {
            DynamicObjectCollection entries = taxOrg.getDynamicObjectCollection("entryentity");
            entries.removeIf(entry -> !new QFilter("entry_taxationsys", "=", taxationSysId).test(entry));
            if (!entries.isEmpty()) {
                result.add(taxOrg);
            }
        }
        return TaxResult.success(result);
    }

    /** Org ids of the taxpayer tax orgs of the given status that the user may use (any org when ignorePerm). */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayerWithPerm(long userId, long status, boolean ignorePerm) {
        return TaxResult.success(taxpayerOrgs(userId, String.valueOf(status), ignorePerm).stream()
                .map(taxOrg -> taxOrg.getLong("org.id")).collect(Collectors.toList()));
    }

    /** Tax mains of the system whose org is a valid taxpayer the user may use, with an enabled overseas row of the category. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(Long userId, String appId,
            String entityNum, String permItemId, Long taxationsysId, Long categoryId) {
        List<Long> orgIds = queryTaxcOrgIdByIsTaxpayerWithPerm(userId, 1L, false).getData();
        return TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws(orgIds, taxationsysId, categoryId);
    }

    /** The distinct org ids of those tax mains. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByIsTaxpayerForHwsWithPerm(Long userId, String appId,
            String entityNum, String permItemId, Long taxationsysId, Long categoryId) {
        return TaxResult.success(queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(userId, appId, entityNum, permItemId,
                taxationsysId, categoryId).getData().stream().map(taxMain -> taxMain.getLong("orgid.id")).distinct()
                .collect(Collectors.toList()));
    }

    /** Whole tax org rows that are taxpayers of the status, kept to the user's orgs unless ignorePerm. */
    private static List<DynamicObject> taxpayerOrgs(long userId, String status, boolean ignorePerm) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(userId);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject taxOrg : BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter("status", "=", status).toArray())) {
            boolean permitted = ignorePerm || perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(taxOrg.getLong("org.id"));
            if (taxOrg.getBoolean("istaxpayer") && permitted) {
                result.add(taxOrg);
            }
        }
        return result;
    }
}
