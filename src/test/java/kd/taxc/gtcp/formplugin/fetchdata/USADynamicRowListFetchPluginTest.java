/*
 * Checks how USADynamicRowListFetchPlugin turns fetch items, access rules and source amounts for
 * one tax category into dynamic row blocks, one per area, with serial numbers 1.1, 1.2 and so on.
 * setUp seeds an org, a system, a category and a biz type. item() adds an area, a fetch item and,
 * when given an amount, a rule plus a source amount dated 2024-06-30. The query runs for 2024 with
 * an extend map of template, system, category, area and flags, and its results are keyed by
 * dynamic row number. The test also reads the bdtaxr_rulefetch_cell rows and reruns with the
 * USA-FT flag off.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class USADynamicRowListFetchPluginTest {

    DynamicObject org;
    DynamicObject sys;
    DynamicObject cat;
    DynamicObject biztype;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        org = InMemoryStore.insert("bos_org", "name", "US Co");
        sys = InMemoryStore.insert("bd_taxationsys", "number", "USA");
        cat = InMemoryStore.insert("bd_taxcategory", "number", "USA-ST");
        biztype = InMemoryStore.insert("gtcp_biztype", "number", "WP-00027");
    }

    /**
     * Returns the new fetch item's id. With a null amount no rule or source row is made, so that
     * item is expected to show amount "0".
     */
    long item(long areaId, String amount) {
        DynamicObject area = InMemoryStore.insert("bd_taxareagroup", "id", areaId, "number", "A" + areaId);
        DynamicObject item = InMemoryStore.insert("gtcp_fetchitem", "taxationsys", sys, "taxcategory", cat,
                "taxareagroup", area, "biztype", biztype);
        if (amount != null) {
            // The rule's purpose nssb matches draftpurpose in the extend map. The source bizdate
            // 2024-06-30 lies inside the query period 2024-01-01 to 2024-12-31.
            DynamicObject rule = InMemoryStore.insert("gtcp_accessconfig", "org", org, "taxationsys", sys,
                    "taxcategory", cat, "taxareagroup", area, "accessproject", item, "rulepurpose", "nssb",
                    "fetchentryentity", "entryentity");
            InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", rule,
                    "bizdate", DateUtils.stringToDate("2024-06-30"), "amount", new BigDecimal(amount));
        }
        return item.getLong("id");
    }

    @Test
    void usaRowsAreNumberedPerStateFromTheRowStartNumber() {
        // Two items in area 6 and one in the area named in USA_CIT_TAX_AREA_LIST. The first two
        // are expected in the California block and the third in the federal block.
        long ca1 = item(6L, "300.00");
        long ca2 = item(6L, null);
        long fed = item(1681071243350195200L, "80.00");
        Map<String, Object> extend = new HashMap<>();
        extend.put("templateId", 1686895520800370688L);
        extend.put("taxationsys", sys.getString("id"));
        extend.put("taxcategory", cat.getString("id"));
        // The area and the area list are passed as strings, while templateId is passed as a long.
        extend.put("taxareagroup", "6");
        extend.put("USA_CIT_TAX_AREA_LIST", "[1681071243350195200]");
        extend.put("draftpurpose", "nssb");
        extend.put("usaCitOrgIncludeUsaFt", "true");
        BussinessParamsVo params = new BussinessParamsVo(org.getString("id"), DateUtils.stringToDate("2024-01-01"),
                DateUtils.stringToDate("2024-12-31"), extend);

        // Collectors.toMap throws on a repeated key, so this also requires each block number to
        // appear only once.
        Map<String, List<Map<String, String>>> rows = new USADynamicRowListFetchPlugin().globalDynrowQuery(params)
                .stream().collect(Collectors.toMap(DynamicRowModel::getDynRowNo, DynamicRowModel::getRowList));

        List<Map<String, String>> ca = rows.get("usacit_california_item#1");
        assertEquals(2, ca.size());
        // Serial numbers restart in each block: California has 1.1 and 1.2, and federal starts
        // again at 1.1.
        assertEquals("1.1", ca.get(0).get("usacit_california_item#ca_serialno"));
        assertEquals(String.valueOf(ca1), ca.get(0).get("usacit_california_item#ca_item"));
        assertEquals("300.00", ca.get(0).get("usacit_california_item#ca_amount"));
        assertEquals("1.2", ca.get(1).get("usacit_california_item#ca_serialno"));
        assertEquals(String.valueOf(ca2), ca.get(1).get("usacit_california_item#ca_item"));
        // ca2 has no rule or source row, so its amount is "0" rather than empty.
        assertEquals("0", ca.get(1).get("usacit_california_item#ca_amount"));
        List<Map<String, String>> federal = rows.get("usacit_federal_item#1");
        assertEquals(1, federal.size());
        assertEquals("1.1", federal.get(0).get("usacit_federal_item#fed_serialno"));
        assertEquals(String.valueOf(fed), federal.get(0).get("usacit_federal_item#fed_item"));
        assertEquals("80.00", federal.get(0).get("usacit_federal_item#fed_amount"));
        // Maps each rule item id to its report cell, written as block#row#field. The second
        // California item is expected at row 2, so the cell number follows the row's place in its
        // block.
        Map<String, String> reportItems = InMemoryStore.rows("bdtaxr_rulefetch_cell").stream().collect(
                Collectors.toMap(row -> row.getString("ruleitem"), row -> row.getString("reportitem")));
        assertEquals("usacit_california_item#2#ca_amount", reportItems.get(String.valueOf(ca2)));
        // Without the USA-FT category the federal rules do not count.
        extend.put("usaCitOrgIncludeUsaFt", "false");
        // A new params object is built from the changed map. The federal row is still expected,
        // but with amount "0".
        params = new BussinessParamsVo(org.getString("id"), DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-12-31"), extend);
        assertEquals("0", new USADynamicRowListFetchPlugin().globalDynrowQuery(params).stream()
                .filter(model -> "usacit_federal_item#1".equals(model.getDynRowNo())).findFirst().get()
                .getRowList().get(0).get("usacit_federal_item#fed_amount"));
    }
}
