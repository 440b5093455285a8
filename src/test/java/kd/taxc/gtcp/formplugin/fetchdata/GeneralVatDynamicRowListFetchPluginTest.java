/*
 * Tests the general VAT dynamic row fetch. Fetch items of the sales and adjustment business types
 * are combined with their access rules and the source rows dated in the period. The result is rows
 * of several dynamic row groups, and each result is also stored as a rule fetch cell keyed by item
 * and entry. A rule on entryentity fetches the amount and derives the tax with the rate; a rule on
 * entryentity1 fetches the tax and derives the amount. The regetdata event merges stored adjust
 * amounts, while a plain fetch replaces the stored cells.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class GeneralVatDynamicRowListFetchPluginTest {

    /**
     * Result columns are keyed by the part of the dynamic row number before '#', followed by a
     * column name.
     */
    static final String SALES = "vat_Gtc_Sales_Fatch_Item#1";
    static final String ADJUST = "vat_Gtc_Adjustment_Fatch_Item#1";

    DynamicObject org;
    DynamicObject sys;
    DynamicObject cat;
    DynamicObject area;
    long a;
    long b;
    long c;
    /**
     * Ids of the fetch items, used to match result rows and stored cells.
     */
    long d;

    /** Sales items A (amount rule, 13%), B (tax rule, 10%), D (no rule); adjustment item C (tax rule). */
    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        org = InMemoryStore.insert("bos_org", "name", "DE Co");
        sys = InMemoryStore.insert("bd_taxationsys", "number", "DEU");
        cat = InMemoryStore.insert("bd_taxcategory", "number", "DEU-VAT");
        area = InMemoryStore.insert("bd_taxareagroup", "number", "DE");
        DynamicObject sales = InMemoryStore.insert("gtcp_biztype", "number", "WP-00009");
        DynamicObject adjust = InMemoryStore.insert("gtcp_biztype", "number", "WP-00011");
        // Items are inserted A, B, D, then C, so D is the third sales row and C the first
        // adjustment row.
        a = item(sales);
        b = item(sales);
        d = item(sales);
        c = item(adjust);
        // Each rule gets its given source rows dated inside the first quarter.
        rule(a, "entryentity", new BigDecimal("13"), "600.00", "400.00");
        rule(b, "entryentity1", new BigDecimal("10"), "50.00");
        rule(c, "entryentity1", null, "7.00");
    }

    long item(DynamicObject biztype) {
        return InMemoryStore.insert("gtcp_fetchitem", "taxationsys", sys, "taxcategory", cat, "taxareagroup", area,
                "biztype", biztype).getLong("id");
    }

    /**
     * The rule links the fetch item row with the given id, covers purposes nssb and sjjt and names
     * the entry it fills; a null rate stores no tax rate row.
     */
    void rule(long item, String entry, BigDecimal rate, String... amounts) {
        DynamicObject rule = InMemoryStore.insert("gtcp_accessconfig", "org", org, "taxationsys", sys, "taxcategory", cat,
                "taxareagroup", area, "accessproject", InMemoryStore.rows("gtcp_fetchitem").stream()
                        .filter(row -> row.getLong("id") == item).findFirst().get(), "rulepurpose", "nssb,sjjt",
                "fetchentryentity", entry, "taxrate", rate == null ? null : InMemoryStore.insert("bd_taxrate", "taxrate", rate));
        for (String amount : amounts) {
            InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", rule, "bizdate", DateUtils.stringToDate("2024-02-10"),
                    "amount", new BigDecimal(amount));
        }
        // This 999 row is dated in May, outside January to March, so it never shows in the sums.
        InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", rule, "bizdate", DateUtils.stringToDate("2024-05-10"),
                "amount", new BigDecimal("999"));
    }

    /**
     * Builds params for the org, January to March 2024 and template 77, asking for the sales
     * dynamic row; customEvent chooses a plain fetch or regetdata.
     */
    BussinessParamsVo params(String customEvent) {
        Map<String, Object> extend = new HashMap<>();
        extend.put("templateId", 77L);
        extend.put("taxationsys", sys.getString("id"));
        extend.put("taxcategory", cat.getString("id"));
        extend.put("taxareagroup", area.getString("id"));
        extend.put("draftpurpose", "nssb");
        extend.put("customEvent", customEvent);
        extend.put("dynRowNo", SALES);
        return new BussinessParamsVo(org.getString("id"), DateUtils.stringToDate("2024-01-01"),
                DateUtils.stringToDate("2024-03-31"), extend);
    }

    /**
     * toMap throws on a repeated dynamic row number, so each group must come back once.
     */
    static Map<String, List<Map<String, String>>> rowsByDynRow(List<DynamicRowModel> models) {
        return models.stream().collect(Collectors.toMap(DynamicRowModel::getDynRowNo, DynamicRowModel::getRowList));
    }

    /** Stored cells as "item|entry" to "amount+adjust@report item". */
    Map<String, String> storedCells() {
        // This also throws if two cells share the same item and entry.
        return InMemoryStore.rows("bdtaxr_rulefetch_cell").stream().collect(Collectors.toMap(
                row -> row.getString("ruleitem") + "|" + row.getString("fetchentryentity"),
                row -> row.getString("amount") + "+" + row.getString("adjustamount") + "@" + row.getString("reportitem")));
    }

    @Test
    void vatRowsFromFetchItemsRulesAndSourceRows() {
        Map<String, List<Map<String, String>>> rows = rowsByDynRow(new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params("")));
        // Six groups come back, including empty ones such as the tax paid group.
        assertEquals(6, rows.size());
        List<Map<String, String>> sales = rows.get(SALES);
        assertEquals(3, sales.size());
        // A: amount fetched, tax = amount x rate
        assertEquals("1.1", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#common_levy_sequence_number"));
        assertEquals(String.valueOf(a), sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Item"));
        assertEquals("0.13000", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Tax_rate"));
        // A sums 600 + 400 = 1000.00, and tax = 1000.00 × 0.13000 = 130.0000000, whose scale is
        // the two scales added.
        assertEquals("1000.00", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
        assertEquals("130.0000000", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Tax"));
        // B: tax fetched, amount = tax / rate
        assertEquals("500.00", sales.get(1).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
        assertEquals("50.00", sales.get(1).get("vat_Gtc_Sales_Fatch_Item#vat_Tax"));
        // D: no rule, no rate
        assertEquals("1.3", sales.get(2).get("vat_Gtc_Sales_Fatch_Item#common_levy_sequence_number"));
        assertEquals("", sales.get(2).get("vat_Gtc_Sales_Fatch_Item#vat_Tax_rate"));
        assertEquals("0.00", sales.get(2).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
        assertEquals("0.00", sales.get(2).get("vat_Gtc_Sales_Fatch_Item#vat_Tax"));
        List<Map<String, String>> adjust = rows.get(ADJUST);
        // The adjustment group is number 3, and its rows carry a tax column only.
        assertEquals("3.1", adjust.get(0).get("vat_Gtc_Adjustment_Fatch_Item#common_levy_sequence_number"));
        assertEquals("7.00", adjust.get(0).get("vat_Gtc_Adjustment_Fatch_Item#vat_Tax"));
        assertFalse(adjust.get(0).containsKey("vat_Gtc_Adjustment_Fatch_Item#vat_Amount"));
        assertTrue(rows.get("vat_total_TaxPaid_Fatch_Item#1").isEmpty());

        // query gives the rows of the requested dynamic row
        List<Map<String, Object>> queried = new GeneralVatDynamicRowListFetchPlugin().query(params(""));
        // query returns only the requested sales rows: A, B and D.
        assertEquals(3, queried.size());
        assertEquals("500.00", queried.get(1).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));

        // An income tax fetch starts at the tax year, which this org has none of: no source row counts.
        cat.set("number", "CIT");
        // The category must be saved for the next fetch to read the new number; A's amount then
        // drops to 0.00.
        InMemoryStore.save(cat);
        assertEquals("0.00", rowsByDynRow(new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params("")))
                .get(SALES).get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
    }

    @Test
    void itemsWithNoResultGetZeroCellsUnlessExcluded() {
        new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params(""));
        Map<String, String> cells = storedCells();
        // Each sales item gets both an amount cell and a tax cell, zero where nothing was fetched,
        // under the report item of its row; D is row 3.
        assertEquals("1000.00+0@vat_Gtc_Sales_Fatch_Item#1#vat_Amount", cells.get(a + "|entryentity"));
        assertEquals("0+0@vat_Gtc_Sales_Fatch_Item#1#vat_Tax", cells.get(a + "|entryentity1"));
        assertEquals("0+0@vat_Gtc_Sales_Fatch_Item#3#vat_Amount", cells.get(d + "|entryentity"));
        assertEquals("0+0@vat_Gtc_Sales_Fatch_Item#3#vat_Tax", cells.get(d + "|entryentity1"));
        assertEquals("7.00+0@vat_Gtc_Adjustment_Fatch_Item#1#vat_Tax", cells.get(c + "|entryentity1"));
        // adjustment items have no amount column: no zero amount cell
        assertFalse(cells.containsKey(c + "|entryentity"));
        // Seven cells: two each for A, B and D, plus C's tax cell.
        assertEquals(7, cells.size());
    }

    @Test
    void refetchMergesTheStoredCells() {
        new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params(""));
        for (DynamicObject cell : InMemoryStore.rows("bdtaxr_rulefetch_cell")) {
            if ((a + "|entryentity").equals(cell.getString("ruleitem") + "|" + cell.getString("fetchentryentity"))) {
                // An adjust amount of 25.00 is set on A's amount cell for the regetdata fetch to
                // merge.
                cell.set("adjustamount", new BigDecimal("25.00"));
                InMemoryStore.save(cell);
            }
        }
        // A cell for an item that is not fetched, sharing the org, template, period and purpose of
        // the stored set.
        InMemoryStore.insert("bdtaxr_rulefetch_cell", "org", org.getLong("id"), "templateid", 77L,
                "skssqq", DateUtils.stringToDate("2024-01-01"), "skssqz", DateUtils.stringToDate("2024-03-31"),
                "draftpurpose", "nssb", "ruleitem", "4242", "fetchentryentity", "entryentity", "amount", BigDecimal.ONE);

        List<Map<String, String>> sales = rowsByDynRow(new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params("regetdata"))).get(SALES);
        // 1000.00 + 25.00 = 1025.00, and tax = 1025.00 × 0.13 = 133.2500000; the extra cell is
        // kept.
        assertEquals("1025.00", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
        assertEquals("133.2500000", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Tax"));
        assertTrue(storedCells().containsKey("4242|entryentity"));

        // a plain fetch replaces the stored cells
        sales = rowsByDynRow(new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params(""))).get(SALES);
        // The plain fetch drops the adjust amount and the extra cell.
        assertEquals("1000.00", sales.get(0).get("vat_Gtc_Sales_Fatch_Item#vat_Amount"));
        assertFalse(storedCells().containsKey("4242|entryentity"));
    }

    @Test
    void missingParametersGiveNoRows() {
        BussinessParamsVo params = params("");
        // Without the tax area, neither entry point returns rows or stores cells.
        params.getExtendParams().remove("taxareagroup");
        assertTrue(new GeneralVatDynamicRowListFetchPlugin().query(params).isEmpty());
        assertTrue(new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params).isEmpty());
        assertTrue(InMemoryStore.rows("bdtaxr_rulefetch_cell").isEmpty());
    }
}
