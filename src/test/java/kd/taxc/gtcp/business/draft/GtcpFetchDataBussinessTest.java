/*
 * Runs the USA CIT fetch path of GtcpFetchDataBussiness against an in-memory store seeded with one
 * org. The seed holds the org's tax registrations, a tax year starting on 1 July, a template, one
 * fetch item with its access rule, two source amounts and a share factor. The main test follows a
 * fetch in order: getBizParams gives the area list and tax-year bounds, and that list goes into
 * the request's extend params. After that come the declaration rule-engine dto and fetch config,
 * the widening of the period, and the accrual variants. The second test checks what comes back
 * when the draft purpose is null or empty.
 */
package kd.taxc.gtcp.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GtcpFetchDataBussinessTest {

    static final Long CIT = 1641488655174373376L;
    static final Long FT = 1682650334692126720L;
    static final Long FEDERAL = 1681071243350195200L;

    @BeforeEach
    void setUp() {
        // Each test seeds its own rows; clearing first keeps rows left by another test out of
        // every lookup.
        InMemoryStore.clear();
    }

    /**
     * Makes a row with a chosen id so that other rows can point at known ids; extra pairs such as
     * number fill in its fields.
     */
    static DynamicObject ref(String entity, long id, Object... keyValues) {
        DynamicObject row = InMemoryStore.newRow(entity, keyValues);
        row.set("id", id);
        return row;
    }

    /**
     * An enabled yearly registration of one tax type at one area, forming one row of the org's
     * hwsentryentity.
     */
    static DynamicObject hws(long taxType, long area) {
        return InMemoryStore.newRow("hwsentryentity", "hwsenable", true, "hwstaxtype", ref("bd_taxcategory", taxType),
                "hwstaxarea", ref("bd_taxareagroup", area), "hwsdeadline", "year");
    }

    /**
     * Builds a declaration or accrual request for org 101 under system 2 and model 1 over
     * 2024-01-01~2024-03-31; requests differ only in the draft purpose.
     */
    static DeclareRequestModel request(String draftpurpose) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(101L);
        request.setTaxationsys(2L);
        request.setModelId(1L);
        request.setTemplateType("USA_CIT");
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-03-31");
        request.setCustomEvent("");
        request.getExtendParams().put("draftpurpose", draftpurpose);
        return request;
    }

    @Test
    void fetchParametersOfAUsaCitDraft() {
        DynamicObject org = ref("bos_org", 101L);
        DynamicObjectCollection hwsRows = new DynamicObjectCollection();
        hwsRows.add(hws(FT, FEDERAL));
        hwsRows.add(hws(CIT, 6L));
        InMemoryStore.insert("tctb_tax_main", "orgid", org, "taxationsys", ref("bd_taxationsys", 2L), "hwsentryentity", hwsRows);
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", ref("bd_taxationsys", 2L),
                "taxcategory", ref("bd_taxcategory", CIT), "startmonth", 7, "startday", 1);
        long templateId = InMemoryStore.insert("bdtaxr_template", "model", 1L, "templatetype", "USA_CIT").getLong("id");
        DynamicObject item = InMemoryStore.insert("gtcp_fetchitem", "taxationsys", ref("bd_taxationsys", 2L),
                "taxcategory", ref("bd_taxcategory", FT, "number", "USA-FT"), "taxareagroup", ref("bd_taxareagroup", FEDERAL),
                "biztype", ref("gtcp_biztype", 23L, "number", "WP-00023"));
        // The rule serves both purposes and maps the FT federal item to the report item
        // fed_income.
        DynamicObject rule = InMemoryStore.insert("gtcp_accessconfig", "org", org, "taxationsys", ref("bd_taxationsys", 2L),
                "accessproject", item, "rulepurpose", "nssb,sjjt", "reportitem", "fed_income", "fetchentryentity", "entryentity");
        // Only the 2024-02-01 amount lies in the requested period; the 5 dated 2023-12-31 is left
        // out, so fed_income reads 100.
        InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", rule, "bizdate", DateUtils.stringToDate("2024-02-01"),
                "amount", new BigDecimal("100"));
        InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", rule, "bizdate", DateUtils.stringToDate("2023-12-31"),
                "amount", new BigDecimal("5"));
        InMemoryStore.insert("gtcp_usasharefactor", "org", org, "taxareagroup", ref("bd_taxareagroup", 6L),
                "skssqq", DateUtils.stringToDate("2023-07-01"), "skssqz", DateUtils.stringToDate("2024-03-31"), "sharefactor", "0.25");

        // The org's areas (with the federal one for its FT category) and the tax year starting on 1 July.
        Map<String, String> bizParams = GtcpFetchDataBussiness.getBizParams("USA_CIT", 101L, 2L, CIT,
                DateUtils.stringToDate("2024-03-31"), "nssb");
        // Area 6 comes first in the list, although the federal registration row was added first.
        assertEquals("[6,1681071243350195200]", bizParams.get("USA_CIT_TAX_AREA_LIST"));
        assertEquals("usa_california", bizParams.get("usa_california"));
        // 1 July 2024 falls after 31 March 2024, so the tax year holding that date starts
        // 2023-07-01 and ends the day before 2024-07-01.
        assertEquals("2023-07-01", bizParams.get("firstDateOfTaxYear"));
        assertEquals("2024-06-30", bizParams.get("lastDateOfTaxYear"));

        DeclareRequestModel request = request("nssb");
        request.getExtendParams().put("USA_CIT_TAX_AREA_LIST", bizParams.get("USA_CIT_TAX_AREA_LIST"));
        RuleEngineParamDto dto = GtcpFetchDataBussiness.getSbRuleEngineParamDto(request, 2L, CIT, FEDERAL);
        assertEquals(templateId, dto.getTemplateId());
        // The share factor over the tax year, and the rule's amount within the period.
        Map<String, String> sb = GtcpFetchDataBussiness.getSbFetchConfigParams(request, 2L, CIT, FEDERAL, dto);
        // The area-6 factor row spans 2023-07-01~2024-03-31, from the tax-year start to the period
        // end.
        assertEquals("0.25", sb.get("sharefactor_6"));
        assertEquals("100", sb.get("fed_income"));

        GtcpFetchDataBussiness.dealWithSbRuleEngineParamDto(request, dto, "USA-CIT", 101L, 2L, CIT, "nssb", false);
        // The dto's start is widened to the tax-year start, while the requested start is kept
        // under originalSkssqq.
        assertEquals(DateUtils.stringToDate("2023-07-01"), dto.getSkssqq());
        assertEquals(DateUtils.stringToDate("2024-01-01"), dto.getExtendParams().get("originalSkssqq"));

        // Accrual: share factors from 1 January only, the FT rule through the FT fetch items.
        DeclareRequestModel accrual = request("sjjt");
        accrual.getExtendParams().put("USA_CIT_TAX_AREA_LIST", bizParams.get("USA_CIT_TAX_AREA_LIST"));
        // A request with no custom event: the income-tax accrual, and one over the requested period only.
        accrual.setCustomEvent(null);
        // Only fed_income comes back, with no share factor for area 6.
        assertEquals(Map.of("fed_income", "100"), GtcpFetchDataBussiness.getJtFetchConfigParams(accrual, 2L, CIT, FEDERAL, "USA-CIT", false));
        // For the accrual dto the start stays at the requested 2024-01-01.
        assertEquals(DateUtils.stringToDate("2024-01-01"),
                GtcpFetchDataBussiness.getJtRuleEngineParamDto(accrual, 2L, CIT, FEDERAL, "true", "VAT", false).getSkssqq());

        assertEquals("paying", GtcpFetchDataBussiness.declareMapTaxablePaystatus("partpayrefund"));
        // The mapping takes either a status string or a row that carries payrefundstatus.
        assertEquals("paid", GtcpFetchDataBussiness.declareMapTaxablePaystatus(InMemoryStore.newRow("entryentity",
                "payrefundstatus", "payrefund")));
    }

    @Test
    void fetchConfigParamsNeedADraftPurpose() {
        // The two methods answer differently: an empty map for a null purpose, even with a null
        // dto, and null for an empty purpose.
        assertTrue(GtcpFetchDataBussiness.getSbFetchConfigParams(request(null), 2L, CIT, FEDERAL, null).isEmpty());
        assertNull(GtcpFetchDataBussiness.getJtFetchConfigParams(request(""), 2L, CIT, FEDERAL, "USA-CIT", false));
    }
}
