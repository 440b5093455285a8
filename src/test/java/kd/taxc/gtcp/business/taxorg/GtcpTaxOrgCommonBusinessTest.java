/*
 * Tests the tax organisation helpers: which orgs are taxpayers for a system and tax type, which
 * are valid or permitted to the current user, and the tax periods and overseas (hws) settings kept
 * on tax main rows. Tax org rows carry identification entries per system, each with its applicable
 * tax types. Tax main rows carry tax-type entries with a comma-separated deadline list, and hws
 * entries with an enable flag, tax type, area and deadline list. setUp grants user 1 orgs 101 to
 * 104, so 105 falls outside the permission.
 */
package kd.taxc.gtcp.business.taxorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GtcpTaxOrgCommonBusinessTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        // The current user (1) may use orgs 101 to 104 only.
        for (long org = 101L; org <= 104L; org++) {
            InMemoryStore.insert("perm_userorg", "user", 1L, "org", org);
        }
    }

    /**
     * Builds an unsaved row holding only an id, used as a base data link.
     */
    static DynamicObject ref(String entity, long id) {
        return InMemoryStore.newRow(entity, "id", id);
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /** An identification row of the system with the given applicable tax types. */
    static DynamicObject ident(long sys, long... taxTypes) {
        // With no tax types given, the entry has an empty applicable tax type list.
        DynamicObjectCollection types = new DynamicObjectCollection();
        for (long taxType : taxTypes) {
            types.add(InMemoryStore.newRow("entry_applytaxtype", "fbasedataid", ref("bd_taxcategory", taxType)));
        }
        return InMemoryStore.newRow("entryentity", "entry_taxationsys", ref("bd_taxationsys", sys), "entry_applytaxtype", types);
    }

    /**
     * The status is stored as given; the assertions below treat 104, with "0", as not valid.
     */
    static void taxOrg(long org, boolean taxpayer, String status, DynamicObject... idents) {
        InMemoryStore.insert("bastax_taxorg", "id", org, "org", ref("bos_org", org), "istaxpayer", taxpayer,
                "status", status, "entryentity", rows(idents));
    }

    /**
     * One overseas row: enable flag, tax type, area and a comma-separated deadline list.
     */
    static DynamicObject hws(boolean enable, long taxType, long area, String deadline) {
        return InMemoryStore.newRow("hwsentryentity", "hwsenable", enable, "hwstaxtype", ref("bd_taxcategory", taxType),
                "hwstaxarea", ref("bd_taxareagroup", area), "hwsdeadline", deadline);
    }

    static void taxMain(long org, long sys, DynamicObjectCollection types, DynamicObject... hwsRows) {
        InMemoryStore.insert("tctb_tax_main", "orgid", ref("bos_org", org), "taxationsys", ref("bd_taxationsys", sys),
                "entryentity", types, "hwsentryentity", rows(hwsRows));
    }

    @Test
    void taxpayerOrgsForTaxType() {
        // Org 101 has a type 11 row and a row with no type under system 2, plus a system 3 row.
        // Org 102 has only type 12, 103 is no taxpayer, 104 has status "0" and 105 lies outside
        // the user's orgs.
        taxOrg(101L, true, "1", ident(2L, 11L), ident(2L), ident(3L, 11L));
        taxOrg(102L, true, "1", ident(2L, 12L));
        taxOrg(103L, false, "1", ident(2L, 11L));
        taxOrg(104L, true, "0", ident(2L, 11L));
        taxOrg(105L, true, "1", ident(2L, 11L));
        taxMain(101L, 2L, rows(), hws(true, 21L, 31L, "year"));
        taxMain(102L, 2L, rows(), hws(false, 21L, 31L, "year"));

        // 101 keeps its row of tax type 11 and its row with no tax type; 102 is left with none and dropped.
        List<DynamicObject> orgs = GtcpTaxOrgCommonBusiness.queryBastaxTaxOrgByTaxType(2L, 11L);
        // The system 3 identification row is removed from 101, leaving its two system 2 entries.
        assertEquals(1, orgs.size());
        assertEquals(2, orgs.get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals(Collections.singletonList(101L), GtcpTaxOrgCommonBusiness.queryTaxOrgIdByTaxType(2L, 11L));
        // System 2 alone yields two valid rows.
        assertEquals(2, GtcpTaxOrgCommonBusiness.queryValidTaxOrg(2L).size());
        // Valid permitted taxpayers; all taxpayers; taxpayers with overseas income enabled.
        assertEquals(Arrays.asList(101L, 102L), GtcpTaxOrgCommonBusiness.queryValidTaxOrg());
        assertEquals(Arrays.asList(101L, 102L), GtcpTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayerWithPerm());
        // Without the permission and status checks, 104 and 105 appear too; 103 is still left out
        // as no taxpayer.
        assertEquals(Arrays.asList(101L, 102L, 104L, 105L), GtcpTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer());
        // Org 102 differs from 101 here in its tax type and its disabled overseas row, and only
        // 101 is returned.
        assertEquals(Collections.singletonList(101L),
                GtcpTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(Arrays.asList(101L, 102L, 103L)));
        // Org 103 is no taxpayer and 104 has status "0", yet both rows are returned for the given
        // ids.
        assertEquals(2, GtcpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(Arrays.asList(103L, 104L)).size());
    }

    @Test
    void periodsAndOverseasSettings() {
        // Org 101 has no identification rows here; this test reads only tax main data.
        taxOrg(101L, true, "1");
        DynamicObjectCollection types = rows(InMemoryStore.newRow("entryentity", "taxtype", ref("bd_taxcategory", 11L),
                "deadline", "year,season"));
        // System 2 has tax type 11 with deadlines year and season. Its overseas rows are type 21
        // enabled in areas 31 and 32 and type 22 disabled. System 1 has one enabled overseas row
        // and system 3 has none.
        taxMain(101L, 2L, types, hws(true, 21L, 31L, "year,season"), hws(true, 21L, 32L, "month"),
                hws(false, 22L, 31L, "month"));
        taxMain(101L, 1L, rows(), hws(true, 21L, 31L, "year"));
        taxMain(101L, 3L, rows());

        // Of year and season the default is season, the finer one; an unknown org gives null.
        assertEquals("season", GtcpTaxOrgCommonBusiness.queryDefaultTaxPeriod(101L, 2L, 11L));
        assertNull(GtcpTaxOrgCommonBusiness.queryDefaultTaxPeriod(999L, 2L, 11L));
        assertEquals(Arrays.asList("year", "season"), GtcpTaxOrgCommonBusiness.queryHwsTaxlimit(101L, 2L, 21L, 31L));
        // The finest of year and season for type 21 in area 31 is season; type 22 has only a
        // disabled row and gives null.
        assertEquals("season", GtcpTaxOrgCommonBusiness.queryMinHwsTaxlimitByOrgId(101L, 2L, 21L, 31L));
        assertNull(GtcpTaxOrgCommonBusiness.queryMinHwsTaxlimitByOrgId(101L, 2L, 22L, 31L));
        // With false, the systems other than 2 are listed: 1 and 3.
        assertEquals(Arrays.asList(1L, 3L), GtcpTaxOrgCommonBusiness.queryTaxcMainByOrgIds(101L, 2L, false));
        // System 1 is left out; system 3 has no overseas row enabled.
        Map<String, Map<String, Map<String, Map<String, List<String>>>>> hwsMap =
                GtcpTaxOrgCommonBusiness.queryTaxcMainByOrgIds(Collections.singletonList(101L), null);
        // The nesting is system, tax type, area, then the deadline list split on commas. System 3
        // maps to an empty map, and the disabled type 22 is absent.
        assertEquals("{2={21={31=[year, season], 32=[month]}}, 3={}}", new TreeMap<>(hwsMap.get("101")).toString());
        assertEquals(Collections.singletonList(21L), GtcpTaxOrgCommonBusiness.queryHwsCategoryByOrgId(101L, 2L));
        assertEquals(new TreeSet<>(Arrays.asList(31L, 32L)),
                new TreeSet<>(GtcpTaxOrgCommonBusiness.queryHwsTaxAreaByOrgId(101L, 2L, 21L)));
        // One entry comes back for system 2 and overseas type 21 under user 1 and the given app
        // and form strings. Type 22, whose only row is disabled, yields no org.
        assertEquals(1, GtcpTaxOrgCommonBusiness.queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHwsWithPerm(1L, "gtcp",
                "gtcp_taxpay_refund_bill", "p", 2L, 21L).size());
        assertEquals(Collections.singletonList(101L), GtcpTaxOrgCommonBusiness.queryTaxcMainOrgIdsByIsTaxpayerForHwsWithPerm(1L,
                "gtcp", "gtcp_taxpay_refund_bill", "p", 2L, 21L));
        assertEquals(Collections.emptyList(), GtcpTaxOrgCommonBusiness.queryTaxcMainOrgIdsByIsTaxpayerForHwsWithPerm(1L,
                "gtcp", "gtcp_taxpay_refund_bill", "p", 2L, 22L));
    }

    @Test
    void defaultPeriodIsTheFinestAndHalfyearIsNotYear() {
        DynamicObjectCollection types = rows(
                InMemoryStore.newRow("entryentity", "taxtype", ref("bd_taxcategory", 11L), "deadline", "halfyear,year"),
                InMemoryStore.newRow("entryentity", "taxtype", ref("bd_taxcategory", 12L), "deadline", "year"));
        taxMain(101L, 2L, types);
        // halfyear ranks as finer than year, so it becomes the default for type 11; a lone year
        // stays year.
        assertEquals("halfyear", GtcpTaxOrgCommonBusiness.queryDefaultTaxPeriod(101L, 2L, 11L));
        assertEquals("year", GtcpTaxOrgCommonBusiness.queryDefaultTaxPeriod(101L, 2L, 12L));
    }
}
