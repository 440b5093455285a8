// Stand-in for the base tax module's tax org queries (bastax_taxorg, whose id is the org id), over the in-memory store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.success(Arrays.asList(BusinessDataServiceHelper.load("bastax_taxorg", "id",
                new QFilter("id", "in", orgIds).toArray())));
    }

    /** Ids of the taxpayer tax orgs; the extra filter, when given, narrows them. */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayer(QFilter extraFilter) {
        return TaxResult.success(Arrays.stream(BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter[]{extraFilter}))
                .filter(taxOrg -> taxOrg.getBoolean("istaxpayer")).map(taxOrg -> taxOrg.getLong("id"))
                .collect(Collectors.toList()));
    }

    /** The taxpayer tax orgs among the ids whose tax main has an enabled overseas income row. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndIsTaxpayerForHws(List<Long> orgIds) {
        Set<Long> hwsOrgIds = Arrays.stream(BusinessDataServiceHelper.load("tctb_tax_main", "orgid,hwsentryentity",
                        new QFilter("orgid", "in", orgIds).toArray()))
                .filter(taxMain -> taxMain.getDynamicObjectCollection("hwsentryentity").stream().anyMatch(row -> row.getBoolean("hwsenable")))
                .map(taxMain -> taxMain.getLong("orgid.id")).collect(Collectors.toSet());
        return TaxResult.success(Arrays.stream(BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter("id", "in", orgIds).toArray()))
                .filter(taxOrg -> taxOrg.getBoolean("istaxpayer") && hwsOrgIds.contains(taxOrg.getLong("id")))
                .collect(Collectors.toList()));
    }
}
