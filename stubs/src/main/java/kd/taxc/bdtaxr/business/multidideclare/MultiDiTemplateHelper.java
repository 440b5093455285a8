// Stand-in for the base tax module's declaration template lookup (bdtaxr_template), over the in-memory store.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MultiDiTemplateHelper {

    /**
     * The template of the model (any model when none is given) and type whose validity covers the
     * period: the org's own row first, else a row of no org; null when none.
     */
    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgId, Date skssqq, Date skssqz) {
        QFilter filter = new QFilter("templatetype", "=", templateType);
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        DynamicObject common = null;
        for (DynamicObject template : BusinessDataServiceHelper.load("bdtaxr_template", "id", filter.toArray())) {
            Date start = template.getDate("startdate");
            Date end = template.getDate("enddate");
            if ((start != null && skssqq != null && start.after(skssqq)) || (end != null && skssqz != null && end.before(skssqz))) {
                continue;
            }
            if (new QFilter("org", "=", orgId).test(template)) {
                return template;
            }
            if (common == null && new QFilter("org", "=", null).test(template)) {
                common = template;
            }
        }
        return common;
    }
}
