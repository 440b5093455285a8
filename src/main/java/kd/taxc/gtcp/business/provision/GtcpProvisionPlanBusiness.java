/*
 * Works out the shortest provision (prepayment) cycle that group share plans give an organisation,
 * and the period that cycle points back to. Share plans are fetched through
 * ProvisionSharePlanDataServiceHelper, and each plan's rules are folded into a map from a
 * composite key to the set of requested organisations the plan covers. queryAllJtPlanBySharePlan
 * reads the cycle back out of the dash-separated key, queryMinProvisionPlan picks month before
 * season before year, and provisionPeriod turns that cycle and a base date into a start/end pair.
 * All methods are static and share no state; empty or failed input yields an empty string, map or
 * list rather than an exception.
 */
package kd.taxc.gtcp.business.provision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class GtcpProvisionPlanBusiness {

    /**
     * 获取是否存在预缴方案
     * @param orgId 该组织
     * @param taxationsysId 税制
     * @param categoryId 申报类别
     * @param taxareaId 地区
     * @param skssqq 申报日期 起
     * @param skssqz 申报日期 止
     * @return 最小预缴周期 month/season/year，不存在时返回空串
     */
    public static String queryMinProvisionPlan(Long orgId, Long taxationsysId, Long categoryId, Long taxareaId, Date skssqq, Date skssqz) {

        // Any missing argument short-circuits to "", the same value returned when no plan applies,
        // so callers cannot tell the two apart.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(categoryId) || ObjectUtils.isEmpty(taxareaId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return "";
        }
        //共享方案
        List<String> planList = queryAllJtPlanBySharePlan(orgId, taxationsysId, categoryId, taxareaId, skssqq, skssqz);
        //优先返回月报
        if (ObjectUtils.isNotEmpty(planList)) {
            // Checks run shortest cycle first, so a list holding both season and year returns
            // season; duplicates in the list do not matter because only contains is used.
            if (planList.contains("month")) {
                return "month";
            } else if (planList.contains("season")) {
                return "season";
            } else if (planList.contains("year")) {
                return "year";
            }
        }
        return "";
    }

    public static Map<String, Set<Long>> querySharePlanByOrgIds(List<Long> orgList, Long taxationsysId, Long categoryId,
                                                                Long taxareaId, Date skssqq, Date skssqz) {
        Map<String, Set<Long>> planMap = new HashMap<>(12);
        // Each input is checked up front; an empty map is the answer for bad input, a null result
        // or an unsuccessful helper call alike.
        if (ObjectUtils.isEmpty(orgList) || ObjectUtils.isEmpty(taxationsysId)
                || ObjectUtils.isEmpty(categoryId) || ObjectUtils.isEmpty(taxareaId) ||
                ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return planMap;
        }
        TaxResult<DynamicObjectCollection> dynamicObjectCollectionTaxResult =
                ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(orgList, categoryId, taxationsysId, skssqq, skssqz);
        if (ObjectUtils.isEmpty(dynamicObjectCollectionTaxResult)) {
            return planMap;
        }
        boolean success = dynamicObjectCollectionTaxResult.isSuccess();
        if (!success) {
            return planMap;
        }

        DynamicObjectCollection sharePlans = dynamicObjectCollectionTaxResult.getData();

        // For each share plan, first collect which of the requested orgs it lists, then attach
        // that org list to every rule key that survives the area filter.
        for (DynamicObject sharePlan : sharePlans) {
            // 获取组织
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs = new ArrayList(8);
            for (DynamicObject orgItem : orgentity) {

                // Orgs outside orgList are dropped, so a plan listing none of them still creates
                // rule keys, but with empty org sets.
                if (orgList.contains(orgItem.getDynamicObject("org").getLong("id"))) {
                    orgs.add(orgItem.getDynamicObject("org").getLong("id"));
                }
            }
            // 获取共享方案规则
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject plan = rule.getDynamicObject("rule");
                // 税制
                String taxsystem = plan.getString("taxsystem.id");
                // 地区
                String taxarea = plan.getString("taxarea.id");
                // Rules are filtered on area only, compared as strings; the tax system and
                // category were already passed to the helper query.
                if (!String.valueOf(taxareaId).equals(taxarea)) {
                    continue;
                }

                String taxtype = plan.getString("taxtype.id");

                String cycle = plan.getString("cycle");

                // Key layout is taxsystem-taxarea-taxtype-cycle, for example 1-2-3-season; the
                // cycle must stay fourth because queryAllJtPlanBySharePlan reads index 3. Rules
                // with the same key from different plans merge their org sets.
                String planMapKey = String.format("%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle);
                Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                planOrgs.addAll(orgs);
            }

        }
        return planMap;
    }


    /**
     * 获取组织的共享方案
     * @param orgList 组织Id
     */
    public static Map<String, Set<Long>> querySharePlanByOrgIds(List<Long> orgList) {

        // Org-only overload: no area filter, no success check on the helper result, and a key that
        // also carries the rule's start and end dates.
        Map<String, Set<Long>> planMap = new HashMap<>(12);

        if (ObjectUtils.isEmpty(orgList)) {
            return planMap;
        }
        List<DynamicObject> sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(orgList).getData();
        for (DynamicObject sharePlan : sharePlans) {
            // 获取组织
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs = new ArrayList(8);
            for (DynamicObject orgItem : orgentity) {

                if (orgList.contains(orgItem.getDynamicObject("org").getLong("id"))) {
                    orgs.add(orgItem.getDynamicObject("org").getLong("id"));
                }
            }
            // 获取共享方案规则
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject plan = rule.getDynamicObject("rule");
                // 税制
                String taxsystem = plan.getString("taxsystem.id");
                // 税种
                String taxtype = plan.getString("taxtype.id");
                // 地区
                String taxarea = plan.getString("taxarea.id");

                // A missing date becomes null, which String.format writes as the text null in the
                // key.
                String beginTime = ObjectUtils.isNotEmpty(plan.getDate("startdate")) ? DateUtils.format(plan.getDate("startdate"), "yyyy-MM-dd") : null;

                String endTime = ObjectUtils.isNotEmpty(plan.getDate("enddate")) ? DateUtils.format(plan.getDate("enddate"), "yyyy-MM-dd") : null;

                String cycle = plan.getString("cycle");

                // Fields are joined with underscores, since the yyyy-MM-dd dates hold dashes
                // themselves; this key format differs from the dash-separated one above and must
                // not be split by queryAllJtPlanBySharePlan.
                String planMapKey = String.format("%s_%s_%s_%s_%s_%s", taxsystem, taxtype, taxarea, beginTime, endTime, cycle);
                Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                planOrgs.addAll(orgs);

            }

        }
        return planMap;
    }

    /**
     * 查询该申报日期下的集团共享方案
     * @param orgId 组织
     * @param taxationsysId 税制
     * @param categoryId 申报类别
     * @param taxareaId 地区
     * @param skssqq 申报期起
     * @param skssqz 申报期止
     * @return 该组织共享方案的周期列表
     */
    public static List<String> queryAllJtPlanBySharePlan(Long orgId, Long taxationsysId, Long categoryId,
                                                         Long taxareaId, Date skssqq, Date skssqz) {
        //共享方案
        List<String> jtPlanList = new ArrayList<>(3);
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(categoryId) || ObjectUtils.isEmpty(taxareaId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return jtPlanList;
        }
        // Querying with a single-org list means each key's set holds either this org or nothing.
        Map<String, Set<Long>> planByOrgIds = GtcpProvisionPlanBusiness.querySharePlanByOrgIds(Collections.singletonList(orgId),taxationsysId,categoryId,taxareaId,skssqq, skssqz);
        Set<Map.Entry<String, Set<Long>>> entries = planByOrgIds.entrySet();
        Iterator<Map.Entry<String, Set<Long>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            Set<Long> longSet = next.getValue();
            // Skips keys whose set is empty because the plan did not list this org.
            if (longSet.contains(orgId)) {
                String nextKey = next.getKey();
                // With key 1-2-3-season, split gives four parts and index 3 is season; one entry
                // per matching key, so the same cycle can repeat.
                String[] split = nextKey.split("-");
                jtPlanList.add(split[3]);
            }
        }
        return jtPlanList;
    }

    /**
     * 计算期初数据归属期
     * @param now 基准日期
     * @param provisionPlan 预缴方案 month 月 season 季 year 年
     * @return 期初日期范围
     */
    public static ImmutablePair<Date, Date> provisionPeriod(Date now, String provisionPlan) {
        Date startDate;
        Date endDate;
        // Each branch steps back one whole cycle from the base date and takes the bounds of the
        // period it lands in; a base date in the second quarter gives the first quarter's first
        // and last dates.
        if ("season".equals(provisionPlan)) {
            // 季报，日期为当前时间所属季度的前一季度
            Date date = kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(now, -3);
            startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfSeason(date);
            endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfSeason(date);

        } else if ("year".equals(provisionPlan)) {
            // 年报，日期为当前时间所属年度的前一年
            Date date = kd.taxc.bdtaxr.common.util.date.DateUtils.addYear(now, -1);
            startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear(date);
            endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear(date);
        } else if ("month".equals(provisionPlan)) {
            // 月报，日期为当前时间所属月份的上月
            Date date = kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(now, -1);
            startDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
            endDate = kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date);
        } else {
            // Any other value, including the empty string from queryMinProvisionPlan or null,
            // yields null instead of a pair, so callers must check before use.
            return null;
        }
        return ImmutablePair.of(startDate, endDate);
    }
}
