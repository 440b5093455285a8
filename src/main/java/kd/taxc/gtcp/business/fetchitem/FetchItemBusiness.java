/*
 * Looks up fetch items (gtcp_fetchitem). One method checks which of the given ids exist. Two
 * overloads share a helper that filters by taxation system, tax category, tax area group and
 * business type numbers within an org's base data. The overloads differ only in the area
 * condition: equals for one group, in for several.
 */
package kd.taxc.gtcp.business.fetchitem;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 取数项目 (gtcp_fetchitem) queries.
 */
public class FetchItemBusiness {

    /**
     * The ids among the given ones that are fetch items.
     */
    public static List<Long> getFetchItemListById(List<Long> ids) {
        // Ids with no stored item drop out; the rest come back in the order load returns them.
        return Arrays.stream(BusinessDataServiceHelper.load("gtcp_fetchitem", "id", new QFilter("id", QCP.in, ids).toArray()))
                .map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据税务组织+征收品目+地区分组+业务类型 获取取数项目, for one tax area group.
     */
    public static DynamicObjectCollection getFetchItems(Long orgId, Long taxationsysId, Long taxcategoryId, Long taxareagroupId, Collection<String> bizTypeNumbers) {
        return queryFetchItems(orgId, taxationsysId, taxcategoryId, new QFilter("taxareagroup", QCP.equals, taxareagroupId), bizTypeNumbers);
    }

    /**
     * The same for several tax area groups; an empty list gives no items.
     */
    public static DynamicObjectCollection getFetchItems(Long orgId, Long taxationsysId, Long taxcategoryId, List<Long> taxAreaGroupIds, Collection<String> bizTypeNumbers) {
        return queryFetchItems(orgId, taxationsysId, taxcategoryId, new QFilter("taxareagroup", QCP.in, taxAreaGroupIds), bizTypeNumbers);
    }

    private static DynamicObjectCollection queryFetchItems(Long orgId, Long taxationsysId, Long taxcategoryId, QFilter taxareagroupFilter, Collection<String> bizTypeNumbers) {
        // All four conditions are joined with and, so an item is returned only when it matches
        // every one of them.
        QFilter filter = new QFilter("taxationsys", QCP.equals, taxationsysId)
                .and(new QFilter("taxcategory", QCP.equals, taxcategoryId))
                .and(taxareagroupFilter)
                .and(new QFilter("biztype.number", QCP.in, bizTypeNumbers));
        // queryBaseData scopes the search to orgId's base data and returns only the listed fields,
        // including biztype.number and taxareagroup.id.
        return BaseDataServiceHelper.queryBaseData("gtcp_fetchitem", orgId, filter, "id,number,name,biztype.number,taxareagroup.id");
    }
}
