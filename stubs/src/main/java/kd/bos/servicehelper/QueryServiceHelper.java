// Stand-in for the host platform's flat query: rows keyed by the selected names or their aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per entry row when a selected path crosses an entry, each tested with that entry row alone, as a
     * join would; a path ending at a reference gives its id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : InMemoryStore.rows(entity)) {
            String entry = null;
            for (String[] field : fields) {
                int dot = field[0].indexOf('.');
                if (dot > 0 && row.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field[0].substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                DynamicObject view = row;
                if (entry != null) {
                    view = row.copy();
                    view.getDynamicObjectCollection(entry).clear();
                    if (entryRow != null) {
                        view.getDynamicObjectCollection(entry).add(entryRow);
                    }
                }
                if (!QFilter.matchAll(view, filters)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(entity);
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRow == null ? null : entryRow.get(field[0].substring(entry.length() + 1));
                    } else {
                        value = row.get(field[0]);
                    }
                    flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }
}
