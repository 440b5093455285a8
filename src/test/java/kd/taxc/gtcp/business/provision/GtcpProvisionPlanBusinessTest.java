/*
 * Tests the provision plan lookups: which plan cycle applies to an org for a tax system, area, tax
 * type and period, and which period a cycle yields before a base date. Plans are
 * tctb_provision_plan rows, reached from a share plan through its rule entries and joined to orgs
 * through its org entries. The plan helper fixes system 2 and area 31 unless the row is changed
 * afterwards.
 */
package kd.taxc.gtcp.business.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GtcpProvisionPlanBusinessTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
    }

    /**
     * Parses the text through DateUtils; plan() passes null for an open start or end date.
     */
    static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    /**
     * Inserts a plan of system 2 and area 31 and returns the stored row so it can be wrapped in a
     * rule entry.
     */
    static DynamicObject plan(long taxType, String cycle, String start, String end) {
        return InMemoryStore.insert("tctb_provision_plan", "taxsystem", InMemoryStore.newRow("bd_taxationsys", "id", 2L),
                "taxarea", InMemoryStore.newRow("bd_taxareagroup", "id", 31L),
                "taxtype", InMemoryStore.newRow("bd_taxcategory", "id", taxType),
                "cycle", cycle, "startdate", d(start), "enddate", d(end));
    }

    @Test
    void provisionPlansOfAnOrg() {
        // Orgs 101 and 102 both sit in the one share plan, so both see every rule.
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        for (long org : new long[]{101L, 102L}) {
            orgs.add(InMemoryStore.newRow("orgentity", "org", InMemoryStore.newRow("bos_org", "id", org)));
        }
        DynamicObjectCollection rules = new DynamicObjectCollection();
        // A season plan in force, a month plan that ended before the period, a month plan of another tax type.
        for (DynamicObject plan : Arrays.asList(plan(11L, "season", "2024-01-01", null),
                plan(11L, "month", "2023-01-01", "2023-12-31"), plan(12L, "month", null, null))) {
            rules.add(InMemoryStore.newRow("ruleentity", "rule", plan));
        }
        // A month plan of the tax type in another area.
        DynamicObject otherArea = plan(11L, "month", null, null);
        // The area change only reaches the store through the save on the next line, and the rule
        // entry holds that saved row.
        otherArea.set("taxarea", InMemoryStore.newRow("bd_taxareagroup", "id", 32L));
        rules.add(InMemoryStore.newRow("ruleentity", "rule", InMemoryStore.save(otherArea)));
        InMemoryStore.insert("tctb_provision_shareplan", "orgentity", orgs, "ruleentity", rules);

        // For April to June 2024 only the season plan of tax type 11 in area 31 is in force: the
        // 2023 month plan has ended, and the other two differ in tax type or area. Org 103 is in
        // no share plan and gets an empty string, not null.
        assertEquals("season", GtcpProvisionPlanBusiness.queryMinProvisionPlan(101L, 2L, 11L, 31L, d("2024-04-01"), d("2024-06-30")));
        assertEquals("", GtcpProvisionPlanBusiness.queryMinProvisionPlan(103L, 2L, 11L, 31L, d("2024-04-01"), d("2024-06-30")));
        assertEquals(Collections.singletonList("season"),
                GtcpProvisionPlanBusiness.queryAllJtPlanBySharePlan(101L, 2L, 11L, 31L, d("2024-04-01"), d("2024-06-30")));
        // The key joins system, area, tax type and cycle with dashes, giving 2-31-11-season.
        assertEquals(Collections.singletonMap("2-31-11-season", Collections.singleton(101L)), GtcpProvisionPlanBusiness
                .querySharePlanByOrgIds(Collections.singletonList(101L), 2L, 11L, 31L, d("2024-04-01"), d("2024-06-30")));

        // Every rule of the org's plans, keyed with the validity dates.
        Map<String, Set<Long>> all = GtcpProvisionPlanBusiness.querySharePlanByOrgIds(Collections.singletonList(102L));
        // Without filters all four rules come back. These keys use underscores in the order
        // system, tax type, area, start date, end date, cycle, and a null date is written as
        // "null".
        assertEquals(4, all.size());
        assertEquals(Collections.singleton(102L), all.get("2_11_31_2023-01-01_2023-12-31_month"));
        assertEquals(Collections.singleton(102L), all.get("2_12_31_null_null_month"));
    }

    @Test
    void provisionPeriodIsTheOneBeforeTheBaseDate() {
        Date may = d("2024-05-15");
        // Base 2024-05-15 lies in the second quarter, so season gives the first quarter, month
        // gives April and year gives 2023; an empty cycle gives null.
        assertEquals(ImmutablePair.of(d("2024-01-01"), d("2024-03-31")), GtcpProvisionPlanBusiness.provisionPeriod(may, "season"));
        assertEquals(ImmutablePair.of(d("2024-04-01"), d("2024-04-30")), GtcpProvisionPlanBusiness.provisionPeriod(may, "month"));
        assertEquals(ImmutablePair.of(d("2023-01-01"), d("2023-12-31")), GtcpProvisionPlanBusiness.provisionPeriod(may, "year"));
        assertNull(GtcpProvisionPlanBusiness.provisionPeriod(may, ""));
    }
}
