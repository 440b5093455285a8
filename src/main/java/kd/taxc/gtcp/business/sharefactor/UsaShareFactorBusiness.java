package kd.taxc.gtcp.business.sharefactor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.gtcp.business.taxorg.GtcpTaxOrgCommonBusiness;

import org.apache.commons.lang3.StringUtils;

/**
 * 美国分摊系数 (gtcp_usasharefactor).
 */
public class UsaShareFactorBusiness {

    /** 美国CIT税种 */
    private static final Long USA_CIT_CATEGORY = 1641488655174373376L;

    /**
     * The org's share factor of each given state within the period, keyed "sharefactor_<area id>"; the latest
     * period wins. An empty start date leaves the period open at the start.
     */
    public static Map<String, String> queryUsaShareFactorBySole(Long orgId, String startDate, String endDate, String draftpurpose, List<Long> areaIds) {
        // The area ids come from JSON, so they are matched by value whatever their number type.
        QFilter filter = new QFilter("org", QCP.equals, orgId).and(new QFilter("taxareagroup", QCP.in, areaIds));
        if (StringUtils.isNotEmpty(startDate)) {
            filter.and(new QFilter("skssqq", ">=", DateUtils.stringToDate(startDate)));
        }
        if (StringUtils.isNotEmpty(endDate)) {
            filter.and(new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate)));
        }
        Map<String, String> shareFactorMap = new LinkedHashMap<>(8);
        Arrays.stream(BusinessDataServiceHelper.load("gtcp_usasharefactor", "taxareagroup,skssqz,sharefactor", filter.toArray()))
                .sorted(Comparator.comparing(row -> row.getDate("skssqz")))
                .forEach(row -> shareFactorMap.put("sharefactor_" + row.getString("taxareagroup.id"), row.getString("sharefactor")));
        return shareFactorMap;
    }

    /**
     * Tax area group id to name: the areas enabled for USA CIT on the USA tax mains the user may use.
     */
    public static Map<String, String> queryOrgTaxAreaGroupMapListUse(String appId, String entityNumber, String permItemId) {
        Map<String, String> areaMap = new LinkedHashMap<>(8);
        for (DynamicObject taxMain : queryUsaTaxMains(appId, entityNumber, permItemId)) {
            taxMain.getDynamicObjectCollection("hwsentryentity").stream()
                    .filter(row -> row.getBoolean("hwsenable") && row.getLong("hwstaxtype.id") == USA_CIT_CATEGORY)
                    .forEach(row -> areaMap.put(row.getString("hwstaxarea.id"), row.getString("hwstaxarea.name")));
        }
        return areaMap;
    }

    /**
     * Org id to name: the orgs with a USA tax main that the user may use.
     */
    public static Map<String, String> queryTaxcMainUSAMapListUse(String appId, String entityNumber, String permItemId) {
        return queryUsaTaxMains(appId, entityNumber, permItemId).stream().collect(Collectors.toMap(
                taxMain -> taxMain.getString("orgid.id"), taxMain -> taxMain.getString("orgid.name"),
                (first, second) -> first, LinkedHashMap::new));
    }

    private static List<DynamicObject> queryUsaTaxMains(String appId, String entityNumber, String permItemId) {
        return GtcpTaxOrgCommonBusiness.queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(RequestContext.get().getCurrUserId(),
                appId, entityNumber, permItemId, TaxationsysMappingEnum.USA.getId(), USA_CIT_CATEGORY);
    }
}
