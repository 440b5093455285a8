// Stand-in for the host platform's save service, over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

public class SaveServiceHelper {

    /** Returns the saved rows, with the ids they were given. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            InMemoryStore.save(row);
        }
        return rows;
    }

    public static void update(DynamicObject row) {
        InMemoryStore.save(row);
    }
}
