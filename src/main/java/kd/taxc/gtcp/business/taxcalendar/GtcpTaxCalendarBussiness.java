/*
 * Builds and reads a nested lookup of filing and payment deadlines taken from tax calendar rows.
 * The builder fetches calendar rows for a period range and a list of parameter maps, keeps the
 * outer grouping keys returned by the data service, and under each key stores one entry per
 * period, keyed by the formatted start and end dates joined with "_". The two lookup methods
 * expect outer keys of the form taxationsysId_taxcategoryId_taxareagroupId_orgId and rebuild the
 * inner key from the requested period with the same DateUtils.format call, so they are meant to
 * read a map produced by the builder. Both lookups return null when an argument is empty or
 * nothing matches.
 */
package kd.taxc.gtcp.business.taxcalendar;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcalendarlist.TaxCalendarListDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @see 集团层税务组织日历底层业务方法
 */
public class GtcpTaxCalendarBussiness {

    //根据所属期起止日期 & 申报组织 & 征收品目 & 行政区划 & 税种认定 获取相应时间范围内的申报截止日期及缴款截止日期信息
    public static Map<String, Map<String, Map<String, Object>>> queryTaxCalendarSbjzrqByDateAndTaxFields(List<Map<String,
            Object>> paramsList, Date skssqq, Date skssqz) {
        // The result is returned empty rather than null when the service fails or returns no data,
        // so callers can pass it straight to the lookup methods.
        Map<String, Map<String, Map<String, Object>>> resultMap = new HashMap<>(16);
        //查询所有申报截止信息
        TaxResult<Map<String, List<DynamicObject>>> mapTaxResult = TaxCalendarListDataServiceHelper.queryTaxCalendarListByDateAndTaxFields(skssqq,skssqz,paramsList);

        // The service result is checked for null, a success flag and non-empty data before getData
        // is used.
        if (ObjectUtils.isNotEmpty(mapTaxResult) && mapTaxResult.isSuccess() && ObjectUtils.isNotEmpty(mapTaxResult.getData())) {
            Map<String, List<DynamicObject>> listMap = mapTaxResult.getData();
            if (ObjectUtils.isNotEmpty(listMap)) {
                Set<Map.Entry<String, List<DynamicObject>>> entries = listMap.entrySet();
                for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                    String entryKey = entry.getKey();
                    Map<String, Map<String, Object>> tempMap = new HashMap<>(16);
                    List<DynamicObject> dynamicObjects = entry.getValue();
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        Date start = dynamicObject.getDate("skssqq");
                        Date end = dynamicObject.getDate("skssqz");
                        Date sbjzrq = dynamicObject.getDate("sbjzrq");
                        Date jkjzrq = dynamicObject.getDate("jkjzrq");
                        // Rows without a period start or end are skipped because they cannot form
                        // the inner key; the deadline dates themselves may still be null and are
                        // stored as null.
                        if (ObjectUtils.isNotEmpty(start) && ObjectUtils.isNotEmpty(end)) {
                            Map<String,Object> rmap = new HashMap<>(16);
                            rmap.put("sbjzrq",sbjzrq);
                            rmap.put("jkjzrq",jkjzrq);
                            // If two rows share the same start and end, the later row's deadlines
                            // replace the earlier ones under the same key.
                            tempMap.put(DateUtils.format(start) + "_" + DateUtils.format(end), rmap);
                        }
                    }
                    // Each outer key gets an inner map even when all of its rows were skipped, so
                    // an empty inner map means the group existed but had no usable periods.
                    resultMap.put(entryKey,tempMap);
                }
            }
        }
        return resultMap;
    }
    //根据所属期起止日期 & 申报组织 & 征收品目 & 行政区划 & 税种认定 获取申报截止日期
    public static Date queryTaxCalendarSbjzrq(Long orgId, Long taxationsysId, Long taxcategoryId, Long taxareagroupId,
                                              Date skssqq, Date skssqz, Map<String, Map<String, Map<String, Object>>> taxcalendar) {
        // Any null or empty argument, including an empty calendar map, short-circuits to null
        // before a key is built.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(taxcategoryId) ||
                ObjectUtils.isEmpty(taxareagroupId) || ObjectUtils.isEmpty(skssqq) ||
                ObjectUtils.isEmpty(skssqz) || ObjectUtils.isEmpty(taxcalendar)) {
            return null;
        }
        //taxationsysId&taxcategoryId&taxareagroupId&orgId
        String mapkey = taxationsysId + "_" + taxcategoryId + "_" + taxareagroupId + "_" + orgId;
        // The outer key joins the four ids with "_" in the order taxation system, category, area
        // group, org; a different order or id type would simply miss.
        if (taxcalendar.containsKey(mapkey)) {
            Map<String, Map<String, Object>> mapMap = taxcalendar.get(mapkey);
            if (ObjectUtils.isNotEmpty(mapMap)) {
                Set<Map.Entry<String, Map<String, Object>>> entries = mapMap.entrySet();
                for (Map.Entry<String, Map<String, Object>> entry : entries) {
                    String entryKey = entry.getKey();
                    // The inner key is rebuilt with the same formatter the builder used, so a
                    // match needs both dates to format identically; map keys are unique, so at
                    // most one entry can match.
                    if (entryKey.equals(DateUtils.format(skssqq) + "_" + DateUtils.format(skssqz))) {
                        Map<String, Object> value = entry.getValue();
                        // A present key whose stored value is null still returns null, the same as
                        // no match.
                        if (ObjectUtils.isNotEmpty(value) && value.containsKey("sbjzrq")) {
                            return (Date) value.get("sbjzrq");
                        }
                    }
                }
            }
        }
        return null;
    }

    //根据所属期起止日期 & 申报组织 & 征收品目 & 行政区划 & 税种认定 获取缴款截止日期
    public static Date queryTaxCalendarJkjzrq(Long orgId, Long taxationsysId, Long taxcategoryId, Long taxareagroupId,
                                              Date skssqq, Date skssqz, Map<String, Map<String, Map<String, Object>>> taxcalendar) {
        // Same guard, key layout and period matching as the filing-deadline lookup, but the
        // payment deadline is read from the matched entry.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(taxcategoryId) ||
                ObjectUtils.isEmpty(taxareagroupId) || ObjectUtils.isEmpty(skssqq) ||
                ObjectUtils.isEmpty(skssqz) || ObjectUtils.isEmpty(taxcalendar)) {
            return null;
        }
        //taxationsysId&taxcategoryId&taxareagroupId&orgId
        String mapkey = taxationsysId + "_" + taxcategoryId + "_" + taxareagroupId + "_" + orgId;
        if (taxcalendar.containsKey(mapkey)) {
            Map<String, Map<String, Object>> mapMap = taxcalendar.get(mapkey);
            if (ObjectUtils.isNotEmpty(mapMap)) {
                Set<Map.Entry<String, Map<String, Object>>> entries = mapMap.entrySet();
                for (Map.Entry<String, Map<String, Object>> entry : entries) {
                    String entryKey = entry.getKey();
                    if (entryKey.equals(DateUtils.format(skssqq) + "_" + DateUtils.format(skssqz))) {
                        Map<String, Object> value = entry.getValue();
                        if (ObjectUtils.isNotEmpty(value) && value.containsKey("jkjzrq")) {
                            return (Date) value.get("jkjzrq");
                        }
                    }
                }
            }
        }
        return null;
    }

}
