// Stand-in for the host platform's base data query: the rows an org may use (its own, or those of no org).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter orgFilter = new QFilter("createorg", "=", null).or(new QFilter("createorg", "=", orgId));
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter, orgFilter});
    }
}
