/*
 * Checks the parameter maps that GtcpInitParams and DynamicRateInitParams build from a declare
 * request, against an in-memory store that is cleared and seeded with one org and one taxation
 * system before each test. request() gives a request for March 2024 and template 77. Each test
 * adds its own tax codes, tax period and extend params, then compares map entries as strings. One
 * test covers a full draft and the other the defaults when extend params are null.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.gtcp.common.enums.UsaTaxAreaGroupColumnEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GtcpInitParamsTest {

    /**
     * Fresh rows for every test, because setUp clears the store before inserting them.
     */
    DynamicObject org;
    DynamicObject sys;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        org = InMemoryStore.insert("bos_org", "name", "US Co");
        sys = InMemoryStore.insert("bd_taxationsys", "number", "USA");
    }

    /**
     * Each call returns a new model tied to the seeded org and system, so a test can change its
     * extend params without touching another test's request.
     */
    DeclareRequestModel request() {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(org.getLong("id"));
        request.setTaxationsys(sys.getLong("id"));
        request.setTemplateId(77L);
        request.setTemplateType("USA_CIT");
        request.setSkssqq("2024-03-01");
        request.setSkssqz("2024-03-31");
        return request;
    }

    @Test
    void initParamsOfADraft() {
        DynamicObject cat = InMemoryStore.insert("bd_taxcategory", "number", "USA-CIT");
        // Takes the second id from the enum's area group list, so the area row below carries an id
        // that the expected taxAreaGroupIdList also holds.
        String areaId = UsaTaxAreaGroupColumnEnum.getTaxAreaGroupIdList().get(1);
        DynamicObject area = InMemoryStore.insert("bd_taxareagroup", "id", Long.parseLong(areaId), "number", "CA");
        InMemoryStore.insert("bdtaxr_taxcode", "number", "MT01", "taxationsys", sys, "taxtype", cat, "taxarea", area);
        // MT02 shares the area but has category USA-FT, not the request's tax type. Only MT01 is
        // expected in allTaxCodeNumberList.
        InMemoryStore.insert("bdtaxr_taxcode", "number", "MT02", "taxationsys", sys, "taxtype",
                InMemoryStore.insert("bd_taxcategory", "number", "USA-FT"), "taxarea", area);
        // The tax year starts on 1 July. For a period in March 2024, the year that began before
        // March starts on 2023-07-01, which is the expected taxPeriodyear.
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", sys, "taxcategory", cat, "startmonth", 7, "startday", 1);
        DeclareRequestModel request = request();
        // The tax type goes into both the extend params and the business map, and the purpose is
        // nssb.
        request.getExtendParams().put("taxtype", cat.getString("id"));
        request.getExtendParams().put("draftpurpose", "nssb");
        request.getBusinessMap().put("taxtype", cat.getString("id"));

        Map<String, String> param = new GtcpInitParams().buildBizParam(request);
        assertEquals("USA_CIT", param.get("templatetype"));
        assertEquals(org.getString("id"), param.get("orgid"));
        assertEquals(cat.getString("id"), param.get("taxtype"));
        assertEquals("2023-07-01", param.get("taxPeriodyear"));
        assertEquals("77", param.get("templateid"));
        assertEquals(SerializationUtils.toJsonString(UsaTaxAreaGroupColumnEnum.getTaxAreaGroupIdList()), param.get("taxAreaGroupIdList"));
        assertEquals("[\"MT01\"]", param.get("allTaxCodeNumberList"));
        // Each listed code maps, under the key "<number>_taxcode", to the id of its area.
        assertEquals(areaId, param.get("MT01_taxcode"));

        // The rate builder runs on the same request. Its five values are joined with bars so that
        // one assert covers tax type, purpose, both period dates and template id.
        Map<String, String> rateParam = new DynamicRateInitParams().buildBizParam(request);
        assertEquals(cat.getString("id") + "|nssb|2024-03-01|2024-03-31|77", rateParam.get("taxtype") + "|"
                + rateParam.get("draftpurpose") + "|" + rateParam.get("skssqq") + "|" + rateParam.get("skssqz")
                + "|" + rateParam.get("templateid"));
        assertEquals(param.get("taxAreaGroupIdList"), rateParam.get("taxAreaGroupIdList"));
    }

    @Test
    void initParamsDefaultTheTaxTypeAndPurpose() {
        DeclareRequestModel request = request();
        // With no extend params and no tax codes or tax period seeded, the expected defaults are
        // taxtype "0", purpose nssb, an empty period year and an empty JSON list.
        request.setExtendParams(null);
        Map<String, String> param = new GtcpInitParams().buildBizParam(request);
        assertEquals("0", param.get("taxtype"));
        assertEquals("nssb", param.get("draftpurpose"));
        assertEquals("", param.get("taxPeriodyear"));
        assertEquals("[]", param.get("allTaxCodeNumberList"));
    }
}
