// Stand-in for the host platform's database: one in-memory store of rows per entity, shared by every data helper.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class InMemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private InMemoryStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** A new row of the entity, not yet saved, with the given name/value pairs. */
    public static DynamicObject newRow(String entity, Object... keyValues) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** A new row of the entity, saved at once. */
    public static DynamicObject insert(String entity, Object... keyValues) {
        return save(newRow(entity, keyValues));
    }

    /** Gives the row and its entry rows an id where they have none, stores a copy and returns the row itself. */
    public static synchronized DynamicObject save(DynamicObject row) {
        assignIds(row);
        TABLES.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(row.getLong("id"), row.copy());
        return row;
    }

    /** Gives the row and its entry rows the id a save stores them under where they have none. */
    public static synchronized void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", IDS.incrementAndGet());
        } else {
            IDS.accumulateAndGet(row.getLong("id"), (current, id) -> id < 10_000_000L ? Math.max(current, id) : current);
        }
        for (String name : row.getPropertyNames()) {
            if (row.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) row.get(name)) {
                    assignIds(entryRow);
                }
            }
        }
    }

    /** Copies of the entity's rows, in the order they were first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            rows.add(row.copy());
        }
        return rows;
    }

    public static synchronized void delete(String entity, Object id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null && id != null) {
            table.remove(Long.parseLong(id.toString()));
        }
    }
}
