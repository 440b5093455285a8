// Stand-in for the base tax module's tax period service: the first day of a draft's tax year.
package kd.taxc.bdtaxr.business.tctb;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxPeriodBusiness {

    /**
     * "sjjt": 1 January of skssqq's year. "nssb": the first day of the tax year holding skssqq, from the
     * org's gtcp_taxperiod row (startmonth, startday); null when there is none, or for another purpose.
     */
    public static Date getFirstDayOfYearByDraftPurpose(Long orgId, Long taxationsysId, long taxtypeId,
                                                       String draftpurpose, Date skssqq) {
        if (skssqq == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(skssqq);
        int year = day.get(Calendar.YEAR);
        if ("sjjt".equals(draftpurpose)) {
            day.clear();
            day.set(year, Calendar.JANUARY, 1);
            return day.getTime();
        }
        if (!"nssb".equals(draftpurpose)) {
            return null;
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("gtcp_taxperiod", "startmonth,startday",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("taxationsys", "=", taxationsysId),
                    new QFilter("taxcategory", "=", taxtypeId)});
        if (periods.length == 0) {
            return null;
        }
        day.clear();
        day.set(year, (int) periods[0].getLong("startmonth") - 1, (int) periods[0].getLong("startday"));
        if (day.getTime().after(skssqq)) {
            day.add(Calendar.YEAR, -1);
        }
        return day.getTime();
    }
}
