/*
 * Tests the tax calendar lookups in two steps. One query loads the filing and payment deadlines
 * (sbjzrq, jkjzrq) for a list of org and tax field sets, optionally bounded by dates, into a
 * nested map. Single deadlines are then read from that map by org, system, tax type, area and
 * exact period. The calendar helper fixes system 2, tax type 11 and area 31.
 */
package kd.taxc.gtcp.business.taxcalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GtcpTaxCalendarBussinessTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
    }

    static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    /**
     * Each call stores one period of the org with its filing and payment deadlines.
     */
    static void calendar(long org, String start, String end, String sbjzrq, String jkjzrq) {
        InMemoryStore.insert("tctb_taxcalendar", "org", InMemoryStore.newRow("bos_org", "id", org),
                "taxationsys", InMemoryStore.newRow("bd_taxationsys", "id", 2L),
                "taxcategory", InMemoryStore.newRow("bd_taxcategory", "id", 11L),
                "taxareagroup", InMemoryStore.newRow("bd_taxareagroup", "id", 31L),
                "skssqq", d(start), "skssqz", d(end), "sbjzrq", d(sbjzrq), "jkjzrq", d(jkjzrq));
    }

    @Test
    void deadlinesOfAPeriod() {
        calendar(101L, "2024-01-01", "2024-03-31", "2024-04-15", "2024-04-20");
        calendar(101L, "2024-04-01", "2024-06-30", "2024-07-15", "2024-07-20");
        calendar(102L, "2024-01-01", "2024-03-31", "2024-05-15", "2024-05-20");
        // Only org 101 is asked for, so org 102's calendar row is never loaded into the map.
        Map<String, Object> params = new HashMap<>();
        params.put("key_orgId", 101L);
        params.put("taxationsys", 2L);
        params.put("taxcategory", 11L);
        params.put("taxareagroup", 31L);
        List<Map<String, Object>> paramsList = Collections.singletonList(params);

        // Null dates: every period of the org.
        Map<String, Map<String, Map<String, Object>>> all =
                GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrqByDateAndTaxFields(paramsList, null, null);
        // Org 101's January to March filing deadline is 2024-04-15, and its April to June payment
        // deadline is 2024-07-20.
        assertEquals(d("2024-04-15"), GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrq(101L, 2L, 11L, 31L,
                d("2024-01-01"), d("2024-03-31"), all));
        assertEquals(d("2024-07-20"), GtcpTaxCalendarBussiness.queryTaxCalendarJkjzrq(101L, 2L, 11L, 31L,
                d("2024-04-01"), d("2024-06-30"), all));
        // Only an exact period matches; other orgs have their own key.
        assertNull(GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrq(101L, 2L, 11L, 31L, d("2024-01-01"), d("2024-06-30"), all));
        // Org 102 does have a January to March row, but it was not among the params, so the map
        // holds nothing for it.
        assertNull(GtcpTaxCalendarBussiness.queryTaxCalendarJkjzrq(102L, 2L, 11L, 31L, d("2024-01-01"), d("2024-03-31"), all));

        // Given dates: only the periods within them.
        Map<String, Map<String, Map<String, Object>>> q2 = GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrqByDateAndTaxFields(
                paramsList, d("2024-04-01"), d("2024-06-30"));
        // Bounded by April to June, the first-quarter period is not loaded and gives null, while
        // the second quarter still gives its filing deadline 2024-07-15.
        assertNull(GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrq(101L, 2L, 11L, 31L, d("2024-01-01"), d("2024-03-31"), q2));
        assertEquals(d("2024-07-15"), GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrq(101L, 2L, 11L, 31L,
                d("2024-04-01"), d("2024-06-30"), q2));
    }
}
