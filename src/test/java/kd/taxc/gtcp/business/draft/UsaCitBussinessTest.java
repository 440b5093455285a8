/*
 * Checks the USA corporate income tax helpers against rows seeded into the in-memory store. It
 * covers tab lookups by draft id in two tables and the tax-system and tax-type checks on string
 * ids. Each test starts from an empty store.
 */
package kd.taxc.gtcp.business.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.orm.InMemoryStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsaCitBussinessTest {

    @BeforeEach
    void setUp() {
        // Clearing before each test keeps rows left by other tests out of the draft id lookups.
        InMemoryStore.clear();
    }

    @Test
    void usaChecksAndSourceTabs() {
        // Draft 8's row and the second table's row must stay out of draft 7's list from the first
        // table, and the result keeps insertion order.
        InMemoryStore.insert("gtcp_draft_tab", "draftid", 7L, "tab", "usa_fed");
        InMemoryStore.insert("gtcp_draft_tab", "draftid", 8L, "tab", "other");
        InMemoryStore.insert("gtcp_draft_tab", "draftid", 7L, "tab", "usa_ca");
        InMemoryStore.insert("gtcp_jtandbd_tab", "draftid", 7L, "tab", "usa_jt");
        assertEquals(Arrays.asList("usa_fed", "usa_ca"), UsaCitBussiness.queryUsaCitDraftTabByDraftId(7L));
        assertEquals(Collections.singletonList("usa_jt"), UsaCitBussiness.queryUsaCitDraftThanTabByDraftId(7L));
        assertEquals(Collections.emptyList(), UsaCitBussiness.queryUsaCitDraftThanTabByDraftId(8L));

        assertTrue(UsaCitBussiness.checkIsUsaTaxSystem("2"));
        assertFalse(UsaCitBussiness.checkIsUsaTaxSystem("3"));
        // Only the first tax-type id counts under system "2"; another id and an empty string both
        // give false.
        assertTrue(UsaCitBussiness.checkIsUsaSds("2", "1641488655174373376"));
        assertFalse(UsaCitBussiness.checkIsUsaSds("2", "1641489096238994432"));
        assertFalse(UsaCitBussiness.checkIsUsaSds("2", ""));
    }
}
