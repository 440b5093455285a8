/*
 * Answers two kinds of question for the draft screens: which source tab codes are linked to a
 * given draft id, and whether a tax system, tax type and area group mark the US CIT standard
 * return. The lookups read child rows by draft id and collect their tab field; the checks compare
 * string ids with fixed ids and the US entry of TaxationsysMappingEnum.
 */
package kd.taxc.gtcp.business.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 报税期初处理数据前置
 */
public class UsaCitBussiness {


    /**
     * 根据报税前期初处理数据id查询前置所需的来源表单
     */
    public static List<String> queryUsaCitDraftTabByDraftId(Long draftId) {
        List<String> tabList = new ArrayList<>(2);
        // Loads every row whose draftid matches and keeps only its tab value, in load order; no
        // match gives an empty list, never null.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gtcp_draft_tab", "id,tab", new QFilter[]{new QFilter("draftid", "=", draftId)});
        if (ObjectUtils.isNotEmpty(dynamicObjects)){
            Arrays.stream(dynamicObjects).forEach(obj -> {
                tabList.add(obj.getString("tab"));
            });
        }
        return tabList;
    }

    /**
     * 根据报税前期初处理数据id查询前置所需的来源表单
     */
    public static List<String> queryUsaCitDraftThanTabByDraftId(Long draftId) {
        List<String> tabList = new ArrayList<>(2);
        // Same pattern as the method above, but reading the gtcp_jtandbd_tab entity, so the two
        // lists come from separate link tables.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("gtcp_jtandbd_tab", "id,tab", new QFilter[]{new QFilter("draftid", "=", draftId)});
        if (ObjectUtils.isNotEmpty(dynamicObjects)){
            Arrays.stream(dynamicObjects).forEach(obj -> {
                tabList.add(obj.getString("tab"));
            });
        }
        return tabList;
    }

    /** 判断是否是美国CIT标准申报表 */
    public static boolean checkIsUsaSds(String taxsystemId, String taxtypeId, String taxareagroupId) {
        // Guards every argument first, so Long.parseLong below only runs on non-empty input; a
        // non-numeric system id still throws NumberFormatException.
        if (ObjectUtils.isEmpty(taxsystemId) || ObjectUtils.isEmpty(taxtypeId) || ObjectUtils.isEmpty(taxareagroupId)) {
            return false;
        }
        //美国CIT标准申报表 判断
        if (TaxationsysMappingEnum.USA.getId() == Long.parseLong(taxsystemId) && "1641488655174373376".equals(taxtypeId) && "1616686278185582592".equals(taxareagroupId)) {
            return true;
        } else if (TaxationsysMappingEnum.USA.getId() == Long.parseLong(taxsystemId) && "1641489096238994432".equals(taxtypeId)) {
            return true;
        } else {
            return false;
        }
    }

    /** 判断是否是美国CIT标准申报表 */
    public static boolean checkIsUsaSds(String taxsystemId, String taxtypeId) {
        if (ObjectUtils.isEmpty(taxsystemId) || ObjectUtils.isEmpty(taxtypeId) ) {
            return false;
        }
        //美国CIT标准申报表 判断
        if (TaxationsysMappingEnum.USA.getId() == Long.parseLong(taxsystemId) && "1641488655174373376".equals(taxtypeId)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True only when the id parses to the US system id; empty input gives false.
     */
    public static boolean checkIsUsaTaxSystem(String taxsystemId){
        if (ObjectUtils.isEmpty(taxsystemId)) {
            return false;
        }
        if (TaxationsysMappingEnum.USA.getId() == Long.parseLong(taxsystemId)) {
            return true;
        }else {
            return false;
        }
    }
}
