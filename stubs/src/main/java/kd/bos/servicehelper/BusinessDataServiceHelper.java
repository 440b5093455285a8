// Stand-in for the host platform's business data loader, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole rows are loaded whatever the selected properties. */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> rows = InMemoryStore.rows(entity).stream()
                .filter(row -> QFilter.matchAll(row, filters)).collect(Collectors.toList());
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] rows = load(entity, "", new QFilter[]{new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * selectProps is ignored here and the whole row comes back, whereas the platform's loader
     * fills in only the selected properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
