// Stand-in for the host platform's delete service, over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject row : rows) {
            InMemoryStore.delete(entity, row.getPkValue());
        }
        return rows.length;
    }

    public static int delete(DataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            InMemoryStore.delete(type.getName(), pk);
        }
        return pks.length;
    }
}
