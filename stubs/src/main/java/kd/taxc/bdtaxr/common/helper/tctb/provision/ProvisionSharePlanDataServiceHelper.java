// Stand-in for the base tax module's provision share plan queries (tctb_provision_shareplan), over the in-memory store.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {

    /**
     * The share plans of the orgs, each keeping only the rules of the tax type and system whose
     * validity overlaps the period; plans left with no rule are dropped.
     */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgList, Long categoryId,
            Long taxationsysId, Date skssqq, Date skssqz) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject sharePlan : loadSharePlans(orgList)) {
            DynamicObjectCollection rules = sharePlan.getDynamicObjectCollection("ruleentity");
            rules.removeIf(row -> !applies(row.getDynamicObject("rule"), categoryId, taxationsysId, skssqq, skssqz));
            if (!rules.isEmpty()) {
                result.add(sharePlan);
            }
        }
        return TaxResult.success(result);
    }

    /** The share plans of the orgs with all their rules. */
    public static TaxResult<List<DynamicObject>> queryProvisionSharePlanByOrgIds(List<Long> orgList) {
        return TaxResult.success(loadSharePlans(orgList));
    }

    private static List<DynamicObject> loadSharePlans(List<Long> orgList) {
        return Arrays.asList(BusinessDataServiceHelper.load("tctb_provision_shareplan", "orgentity,ruleentity",
                new QFilter("orgentity.org", "in", orgList).toArray()));
    }

    /** A null start or end date leaves the rule open on that side. */
    private static boolean applies(DynamicObject plan, Long categoryId, Long taxationsysId, Date skssqq, Date skssqz) {
        if (plan == null || !new QFilter("taxtype", "=", categoryId).and(new QFilter("taxsystem", "=", taxationsysId)).test(plan)) {
            return false;
        }
        Date start = plan.getDate("startdate");
        Date end = plan.getDate("enddate");
        return (start == null || skssqz == null || !start.after(skssqz)) && (end == null || skssqq == null || !end.before(skssqq));
    }
}
