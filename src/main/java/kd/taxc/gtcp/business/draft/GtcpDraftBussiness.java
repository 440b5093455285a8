package kd.taxc.gtcp.business.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申报草稿 (gtcp_normal_draft_list) queries.
 */
public class GtcpDraftBussiness {

    /**
     * The stored values (gtcp_draft_cell) of the given fixed cells of each draft; a cell with no stored value
     * gives an empty string.
     */
    public static Map<Long, Map<String, String>> batchFixCellValue(Map<Long, List<String>> draftCellKeyMap) {
        Map<Long, Map<String, String>> cellValueMap = new HashMap<>(16);
        for (Map.Entry<Long, List<String>> entry : draftCellKeyMap.entrySet()) {
            Map<String, String> values = new HashMap<>(16);
            entry.getValue().forEach(cellKey -> values.put(cellKey, ""));
            for (DynamicObject cell : BusinessDataServiceHelper.load("gtcp_draft_cell", "cellkey,value", new QFilter[]{
                    new QFilter("draftid", QCP.equals, entry.getKey()), new QFilter("cellkey", QCP.in, entry.getValue())})) {
                values.put(cell.getString("cellkey"), cell.getString("value"));
            }
            cellValueMap.put(entry.getKey(), values);
        }
        return cellValueMap;
    }

    /**
     * The drafts with their entry rows; an empty array when none.
     */
    public static DynamicObject[] queryDraftMainDataByDraftId(List<Long> draftIds) {
        return BusinessDataServiceHelper.load("gtcp_normal_draft_list", "id,billno,entryentity.payrefundstatus,entryentity.payrefunddate",
                new QFilter("id", QCP.in, draftIds).toArray());
    }
}
