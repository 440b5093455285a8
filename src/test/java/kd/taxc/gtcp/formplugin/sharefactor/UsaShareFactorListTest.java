/*
 * Drives UsaShareFactorList through the events the host fires: preOpenForm on open, then filter
 * container init, F7 selection, setFilter and packageData. Each seeded org gets a tax org and a
 * USA tax main with one enabled USA-CIT state entry. It also gets a 2024 share factor row and, if
 * permitted, a perm_userorg link for user 7. The tests expect the org and state combos, the F7
 * filters and the list filter to cover only permitted orgs with a USA tax main, and their states.
 * They also expect the default org to fall back to the first such org and -1 filters when none
 * qualifies. The period cell should be formatted with the user's date format.
 */
package kd.taxc.gtcp.formplugin.sharefactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsaShareFactorListTest {

    /**
     * The user put into the request context and the perm_userorg rows. The bos_user row holding
     * the date format uses the same id.
     */
    private static final long USER = 7L;
    private DynamicObject usa;
    private DynamicObject usaCit;
    private long orgA;
    private long orgB;
    private long orgC;
    private long areaNy;
    private long areaCa;

    @BeforeEach
    void clear() {
        InMemoryStore.clear();
        // Both rows are inserted with fixed ids before every test. The tax main rows and entries
        // below point at them.
        usa = InMemoryStore.insert("bd_taxationsys", "id", 2L, "name", "USA");
        usaCit = InMemoryStore.insert("bd_taxcategory", "id", 1641488655174373376L, "number", "USA-CIT");
    }

    /** A, B and C have a USA tax main with USA CIT enabled in one state each; the user may use A and B. */
    private void seedUsaOrgs() {
        orgA = usaOrg("A", "NY", true);
        orgB = usaOrg("B", "CA", true);
        orgC = usaOrg("C", "TX", false);
        // Areas are read back in insertion order: NY first, CA second and TX third.
        areaNy = InMemoryStore.rows("bd_taxareagroup").get(0).getLong("id");
        areaCa = InMemoryStore.rows("bd_taxareagroup").get(1).getLong("id");
    }

    private long usaOrg(String name, String state, boolean permitted) {
        DynamicObject org = InMemoryStore.insert("bos_org", "name", name);
        DynamicObject area = InMemoryStore.insert("bd_taxareagroup", "name", state);
        // The tax org shares the org's id and is marked as a taxpayer with status "1".
        InMemoryStore.insert("bastax_taxorg", "id", org.getLong("id"), "org", org, "istaxpayer", true, "status", "1");
        DynamicObjectCollection hws = new DynamicObjectCollection();
        // One enabled entry ties the USA-CIT category to the org's state. It is added to the tax
        // main saved under the USA system.
        hws.add(InMemoryStore.newRow("tctb_tax_main_hws", "hwsenable", true, "hwstaxtype", usaCit, "hwstaxarea", area));
        InMemoryStore.insert("tctb_tax_main", "orgid", org, "taxationsys", usa, "hwsentryentity", hws);
        // Every org gets a share factor row for 2024-01-01 to 2024-12-31. packageData later
        // formats that period.
        InMemoryStore.insert("gtcp_usasharefactor", "org", org, "taxareagroup", area, "sharefactor", "0.5",
                "skssqq", DateUtils.stringToDate("2024-01-01"), "skssqz", DateUtils.stringToDate("2024-12-31"));
        // Only permitted orgs get a perm_userorg link. Org C has a tax main but no link, which
        // makes it the case that must be excluded.
        if (permitted) {
            InMemoryStore.insert("perm_userorg", "user", USER, "org", org.getLong("id"));
        }
        return org.getLong("id");
    }

    /** Opens the list as the host does: preOpenForm on the show parameter, then the view's plug-in events. */
    private static UsaShareFactorList open(long currentOrg) {
        // The request context must hold the user and current org before preOpenForm runs, because
        // the tests expect the permitted orgs and default org to follow from them.
        RequestContext.set(new RequestContext(USER, currentOrg));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("gtcp");
        UsaShareFactorList plugin = new UsaShareFactorList();
        plugin.setView(new RecordingFormView(parameter));
        plugin.preOpenForm(new PreOpenFormEventArgs(parameter));
        return plugin;
    }

    /**
     * Renders each combo item as "value:caption" so that a whole list compares in one assert.
     */
    private static List<String> items(CommonFilterColumn column) {
        return column.getComboItems().stream().map(item -> item.getValue() + ":" + item.getCaption()).collect(Collectors.toList());
    }

    /**
     * Returns the filters the plug-in added to the F7 event for the given field.
     */
    private static List<QFilter> f7(UsaShareFactorList plugin, String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        plugin.filterContainerBeforeF7Select(event);
        return event.getQfilters();
    }

    /**
     * Applies the plug-in's list filters to every share factor row with QFilter.matchAll. Returns
     * the org names of the rows that pass.
     */
    private static List<String> shownOrgs(UsaShareFactorList plugin) {
        SetFilterEvent event = new SetFilterEvent();
        plugin.setFilter(event);
        return InMemoryStore.rows("gtcp_usasharefactor").stream()
                .filter(row -> QFilter.matchAll(row, event.getQFilters().toArray(new QFilter[0])))
                .map(row -> row.getString("org.name")).collect(Collectors.toList());
    }

    @Test
    void listShowsPermittedOrgsAndStatesAndPeriodText() {
        seedUsaOrgs();
        UsaShareFactorList plugin = open(orgB);
        CommonFilterColumn org = new CommonFilterColumn("org.name");
        CommonFilterColumn area = new CommonFilterColumn("taxareagroup.name");
        // A blank item is placed in the state combo first. Only NY and CA are expected afterwards,
        // so the existing items are not kept.
        area.getComboItems().add(new ComboItem());
        plugin.filterContainerInit(new FilterContainerInitArgs(Arrays.asList(org, area)));
        assertEquals(Arrays.asList(orgA + ":A", orgB + ":B"), items(org));
        // The current org B is permitted, so it becomes the default value.
        assertEquals(String.valueOf(orgB), org.getDefaultValue());
        assertEquals(Arrays.asList(areaNy + ":NY", areaCa + ":CA"), items(area));

        // Both F7 filters are limited to ids of orgs A and B and their states. C and TX are left
        // out because C has no permission link.
        assertEquals("[id in [" + orgA + ", " + orgB + "]]", f7(plugin, "org.id").toString());
        assertEquals("[id in [" + areaNy + ", " + areaCa + "]]", f7(plugin, "taxareagroup.id").toString());
        assertEquals(Arrays.asList("A", "B"), shownOrgs(plugin));

        // With date format yyyy/MM/dd, the period cell is expected as skssqq~skssqz, that is
        // 2024/01/01~2024/12/31.
        InMemoryStore.insert("bos_user", "id", USER, "dateformat", "yyyy/MM/dd");
        PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc("skssqq") { }, InMemoryStore.rows("gtcp_usasharefactor").get(0));
        plugin.packageData(cell);
        assertEquals("2024/01/01~2024/12/31", cell.getFormatValue());
    }

    @Test
    void defaultOrgFallsBackToFirstPermittedOrg() {
        seedUsaOrgs();
        CommonFilterColumn org = new CommonFilterColumn("org.name");
        // The current org C is not permitted, so the expected default is A, the first permitted
        // org.
        open(orgC).filterContainerInit(new FilterContainerInitArgs(Arrays.asList(org)));
        assertEquals(String.valueOf(orgA), org.getDefaultValue());
    }

    @Test
    void emptyPermissionMapsFilterOnMinusOne() {
        // No org has a USA tax main, so both maps are empty.
        DynamicObject org = InMemoryStore.insert("bos_org", "name", "A");
        // A share factor row exists, but its org has no USA tax main.
        InMemoryStore.insert("gtcp_usasharefactor", "org", org, "taxareagroup", InMemoryStore.insert("bd_taxareagroup", "name", "NY"));
        UsaShareFactorList plugin = open(org.getLong("id"));
        CommonFilterColumn column = new CommonFilterColumn("org.name");
        plugin.filterContainerInit(new FilterContainerInitArgs(Arrays.asList(column)));
        assertNull(column.getDefaultValue());
        assertTrue(f7(plugin, "org.id").isEmpty());
        SetFilterEvent event = new SetFilterEvent();
        plugin.setFilter(event);
        // Both filters are expected to compare against -1, which matches no row, so the list stays
        // empty.
        assertEquals("[org = -1, taxareagroup = -1]", event.getQFilters().toString());
        assertTrue(shownOrgs(plugin).isEmpty());
    }
}
