/*
 * Tests the rate cell of a dynamic row fetch plugin. The plugin reads org, system, tax type, area,
 * period and coded cell parameters from a map. It looks up tax code brackets cached in the context
 * under a system_taxtype_area key. It writes tax detail rows to save, or cell keys to delete, back
 * into the context's business params.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DynamicRateRowFetchPluginTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
    }

    /**
     * Cell parameter r1_0 holds the taxable income 250000, and r1_2 holds the rate type under
     * test.
     */
    static Map<String, Object> param(String taxrateType) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgid", "100");
        param.put("taxationsys", "7");
        param.put("taxtype", "8");
        param.put("templateId", 9L);
        param.put("taxareagroup", "5");
        param.put("skssqq", "2024-01-01");
        param.put("skssqz", "2024-12-31");
        param.put("draftpurpose", "nssb");
        param.put("codePluginParam_r1_0", "250000");
        param.put("codePluginParam_r1_2", taxrateType);
        return param;
    }

    /**
     * Wraps one tax code detail row; a null bound or rate stays null instead of becoming a
     * BigDecimal.
     */
    static TaxcodeDetailDto bracket(Object lower, Object upper, Object rate) {
        return new TaxcodeDetailDto("MT01", "Minimum tax", InMemoryStore.newRow("bdtaxr_taxcode_detail",
                "lowerlimit", lower == null ? null : new BigDecimal(lower.toString()),
                "upperlimit", upper == null ? null : new BigDecimal(upper.toString()),
                "taxrate", rate == null ? null : new BigDecimal(rate.toString())));
    }

    @Test
    void rateCellFromTheBracketHoldingTheTaxableIncome() {
        Context context = new Context();
        // The key joins system 7, tax type 8 and area 5 from param(). The income 250000 falls in
        // the bracket from 100000 upward at 21, so the cell shows 21.0%.
        context.getBusinessParam().put("7_8_5_minimumtaxdetail", Arrays.asList(bracket(0, null, null),
                bracket(0, 100000, 15), bracket(100000, null, 21)));
        DynamicRateRowFetchPlugin plugin = new DynamicRateRowFetchPlugin();
        plugin.setContext(context);

        assertEquals("21.0%", plugin.queryByFormulaVo(param(""), new FormulaVo("r1")));
        // One detail row for cell r1 is queued under saveTaxcodeTempList, with tax 250000 × 21% =
        // 52500.00.
        List<DynamicObject> details = (List<DynamicObject>) context.getBusinessParam().get("saveTaxcodeTempList");
        assertEquals(1, details.size());
        DynamicObject detail = details.get(0);
        assertEquals("bdtaxr_tax_details", detail.getDataEntityType().getName());
        assertEquals("r1|MT01|21|250000|52500.00", detail.getString("reportkey") + "|" + detail.getString("taxcode")
                + "|" + detail.getString("taxrate") + "|" + detail.getString("taxableincome") + "|" + detail.getString("tax"));
    }

    @Test
    void rateCellFallsBackToTheStrategyDefaultWithoutACachedTaxCode() {
        Context context = new Context();
        DynamicRateRowFetchPlugin plugin = new DynamicRateRowFetchPlugin();
        plugin.setContext(context);
        // No brackets are cached, so the rate strategy gives 0.0% and lists r1 under
        // deleteCellkeyList.
        assertEquals("0.0%", plugin.queryByFormulaVo(param("rate"), new FormulaVo("r1")));
        assertEquals(Collections.singletonList("r1"), context.getBusinessParam().get("deleteCellkeyList"));
        // an unknown rate type has no strategy
        assertEquals("0.00", plugin.queryByFormulaVo(param("amount"), new FormulaVo("r1")));
    }
}
