package kd.taxc.gtcp.business.tctb;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 税属期: the tax year of an org, taxation system and tax category starts on the month and day configured in
 * gtcp_taxperiod.
 */
public class TaxPeriodBusiness {

    /**
     * The first day of the tax year that holds the date; null when no start is configured.
     */
    public static Date getTaxPeriodStartMonthAndDay(Long orgId, Long taxationsysId, Long taxcategoryId, Date date) {
        Date startMonthAndDay = queryStartMonthAndDay(orgId, taxationsysId, taxcategoryId);
        if (startMonthAndDay == null || date == null) {
            return null;
        }
        return getFirstDateOfTaxYear(startMonthAndDay, date);
    }

    /**
     * The configured start (as a date whose month and day count) of each org, taxation system and category
     * in the params ("key_orgId", "key_taxationsysId", "key_taxcategoryId"), fetched once for a batch.
     */
    public static Map<String, Date> getOrgTaxPeriodStartDateMap(List<Map<String, Object>> params) {
        Map<String, Date> startDateMap = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            Long orgId = (Long) param.get("key_orgId");
            Long taxationsysId = (Long) param.get("key_taxationsysId");
            Long taxcategoryId = (Long) param.get("key_taxcategoryId");
            String key = getKey(orgId, taxationsysId, taxcategoryId);
            if (!startDateMap.containsKey(key)) {
                Date startMonthAndDay = queryStartMonthAndDay(orgId, taxationsysId, taxcategoryId);
                if (startMonthAndDay != null) {
                    startDateMap.put(key, startMonthAndDay);
                }
            }
        }
        return startDateMap;
    }

    public static Date getTaxPeriodStartDateByCondition(Long orgId, Long taxationsysId, Long taxcategoryId, Map<String, Date> startDateMap) {
        return startDateMap.get(getKey(orgId, taxationsysId, taxcategoryId));
    }

    /**
     * The period moved back by the tax year's offset from 1 January, so that a tax-year quarter or year reads
     * as a calendar one. For a tax year starting on 1 July, 2024-07-01~2024-09-30 gives 2024-01-01~2024-03-31.
     * Null when the period runs past the tax year that holds its start.
     */
    public static ImmutablePair<Date, Date> calDate(Date taxPeriodStart, Date skssqq, Date skssqz) {
        if (taxPeriodStart == null || skssqq == null || skssqz == null || skssqz.before(skssqq)) {
            return null;
        }
        Date firstDateOfTaxYear = getFirstDateOfTaxYear(taxPeriodStart, skssqq);
        if (!skssqz.before(DateUtils.addYear(firstDateOfTaxYear, 1))) {
            return null;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(taxPeriodStart);
        int months = start.get(Calendar.MONTH);
        int days = start.get(Calendar.DAY_OF_MONTH) - 1;
        Date left = DateUtils.addDay(DateUtils.addMonth(skssqq, -months), -days);
        Date right = DateUtils.addDay(DateUtils.addDay(DateUtils.addMonth(DateUtils.addDay(skssqz, 1), -months), -days), -1);
        return ImmutablePair.of(left, right);
    }

    private static Date getFirstDateOfTaxYear(Date startMonthAndDay, Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(startMonthAndDay);
        Calendar first = Calendar.getInstance();
        first.setTime(date);
        int year = first.get(Calendar.YEAR);
        first.clear();
        first.set(year, start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        return first.getTime().after(date) ? DateUtils.addYear(first.getTime(), -1) : first.getTime();
    }

    private static Date queryStartMonthAndDay(Long orgId, Long taxationsysId, Long taxcategoryId) {
        DynamicObject[] periods = BusinessDataServiceHelper.load("gtcp_taxperiod", "startmonth,startday", new QFilter[]{
                new QFilter("org", QCP.equals, orgId), new QFilter("taxationsys", QCP.equals, taxationsysId),
                new QFilter("taxcategory", QCP.equals, taxcategoryId)});
        if (periods.length == 0) {
            return null;
        }
        Calendar startMonthAndDay = Calendar.getInstance();
        startMonthAndDay.clear();
        startMonthAndDay.set(2000, (int) periods[0].getLong("startmonth") - 1, (int) periods[0].getLong("startday"));
        return startMonthAndDay.getTime();
    }

    private static String getKey(Long orgId, Long taxationsysId, Long taxcategoryId) {
        return orgId + "_" + taxationsysId + "_" + taxcategoryId;
    }
}
