// Stand-in for the base tax module's rule fetch storage: a fetch result's cells as rows of the in-memory store.
package kd.taxc.bdtaxr.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceImpl {

    private static final String CELL = "bdtaxr_rulefetch_cell";

    /** Stores the dto's cells under its org, template, period and purpose, replacing the earlier ones; the count stored. */
    public long addCellData(RuleFetchMainDto mainDto) {
        for (DynamicObject row : storedRows(mainDto)) {
            InMemoryStore.delete(CELL, row.getPkValue());
        }
        for (RuleFetchCellSummaryDto cell : mainDto.getRuleFetchCellSummaryList()) {
            InMemoryStore.insert(CELL, "org", mainDto.getOrgId(), "templateid", mainDto.getTemplateId(),
                    "skssqq", mainDto.getSkssqq(), "skssqz", mainDto.getSkssqz(),
                    "draftpurpose", mainDto.getDraftpurpose(), "ruleentity", cell.getRuleEntity(),
                    "ruleid", cell.getRuleId(), "ruleitem", cell.getRuleItem(), "reportitem", cell.getReportItem(),
                    "amount", cell.getAmount(), "adjustamount", cell.getAdjustAmount(),
                    "fetchentryentity", cell.getFetchEntryentity(), "cards", new ArrayList<>(cell.getRuleFetchCardList()));
        }
        return mainDto.getRuleFetchCellSummaryList().size();
    }

    /** The stored cells of the dto's org, template, period and purpose. */
    @SuppressWarnings("unchecked")
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto mainDto) {
        RuleFetchMainDto stored = new RuleFetchMainDto(mainDto.getOrgId(), mainDto.getTemplateId(),
                mainDto.getSkssqq(), mainDto.getSkssqz(), mainDto.getDraftpurpose());
        for (DynamicObject row : storedRows(mainDto)) {
            RuleFetchCellSummaryDto cell = new RuleFetchCellSummaryDto(row.getString("ruleentity"),
                    row.getString("ruleid"), row.getString("ruleitem"), row.getString("reportitem"),
                    row.getBigDecimal("amount"), row.getBigDecimal("adjustamount"), row.getString("fetchentryentity"));
            if (row.get("cards") != null) {
                cell.getRuleFetchCardList().addAll((List<Object>) row.get("cards"));
            }
            stored.getRuleFetchCellSummaryList().add(cell);
        }
        return stored;
    }

    /**
     * The fresh cells, each taking the stored adjust amount of the same rule item and entry when keepAdjust,
     * plus the stored cells that no fresh cell matches when keepStoredOnly.
     */
    public RuleFetchMainDto mergeData(RuleFetchMainDto fresh, RuleFetchMainDto stored, boolean keepAdjust,
                                      boolean keepStoredOnly) {
        if (stored == null) {
            return fresh;
        }
        Map<String, RuleFetchCellSummaryDto> freshCells = new HashMap<>(16);
        for (RuleFetchCellSummaryDto cell : fresh.getRuleFetchCellSummaryList()) {
            freshCells.put(key(cell), cell);
        }
        for (RuleFetchCellSummaryDto storedCell : stored.getRuleFetchCellSummaryList()) {
            RuleFetchCellSummaryDto freshCell = freshCells.get(key(storedCell));
            if (freshCell == null) {
                if (keepStoredOnly) {
                    fresh.getRuleFetchCellSummaryList().add(storedCell);
                }
            } else if (keepAdjust) {
                freshCell.setAdjustAmount(storedCell.getAdjustAmount() == null ? BigDecimal.ZERO : storedCell.getAdjustAmount());
            }
        }
        return fresh;
    }

    private static String key(RuleFetchCellSummaryDto cell) {
        return cell.getRuleItem() + "|" + cell.getFetchEntryentity();
    }

    private static List<DynamicObject> storedRows(RuleFetchMainDto mainDto) {
        QFilter filter = new QFilter("org", "=", mainDto.getOrgId())
                .and(new QFilter("templateid", "=", mainDto.getTemplateId()))
                .and(new QFilter("skssqq", "=", mainDto.getSkssqq()))
                .and(new QFilter("skssqz", "=", mainDto.getSkssqz()))
                .and(new QFilter("draftpurpose", "=", mainDto.getDraftpurpose()));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : InMemoryStore.rows(CELL)) {
            if (filter.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }
}
