/*
 * Tests the declaration and accrual draft list plugins on a recording view. It covers filter setup
 * from the orgs the user may use, the fixed draft purpose filter and opening a declaration page
 * from a bill hyperlink. It also covers operation checks with notices, logs and refresh, and
 * rewriting the period column of an exported workbook. seed() makes orgs A and B (USA, permitted),
 * C (USA, not permitted) and D (mainland, permitted) for user 7. Each test attaches a plugin
 * through open(), which sets the request context before giving the plugin the shared view.
 */
package kd.taxc.gtcp.formplugin.basedeclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.InMemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GtcpDraftListPluginTest {

    private static final long USER = 7L;
    /**
     * The view records shown forms, notifications and invoked operations, which the tests read
     * back.
     */
    private final RecordingFormView view = new RecordingFormView(new FormShowParameter());
    private DynamicObject usa;
    private long orgA;
    private long orgB;
    private long orgC;

    @BeforeEach
    void seed() {
        InMemoryStore.clear();
        DynamicObject mainland = InMemoryStore.insert("bd_taxationsys", "id", 1L, "name", "Mainland");
        usa = InMemoryStore.insert("bd_taxationsys", "id", 2L, "name", "USA");
        orgA = taxOrg("A", usa, true);
        orgB = taxOrg("B", usa, true);
        orgC = taxOrg("C", usa, false);
        taxOrg("D", mainland, true);
    }

    /**
     * Creates an org and a tax org with one identification entry under the given system; a
     * permitted org also gets a user-org row for USER. Returns the org id.
     */
    private long taxOrg(String name, DynamicObject taxationsys, boolean permitted) {
        DynamicObject org = InMemoryStore.insert("bos_org", "name", name);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(InMemoryStore.newRow("bastax_taxorg_entry", "entry_taxationsys", taxationsys));
        InMemoryStore.insert("bastax_taxorg", "id", org.getLong("id"), "org", org, "entryentity", entries);
        if (permitted) {
            InMemoryStore.insert("perm_userorg", "user", USER, "org", org.getLong("id"));
        }
        return org.getLong("id");
    }

    private <T extends AbstractGtcpNormalDeclareReportMultiListPlugin> T open(T plugin, long currentOrg) {
        // The user and current org set here are what the default org and permitted org results
        // depend on.
        RequestContext.set(new RequestContext(USER, currentOrg));
        plugin.setView(view);
        return plugin;
    }

    /**
     * Gives the values of the column's combo items in their stored order.
     */
    private static List<String> values(CommonFilterColumn column) {
        return column.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList());
    }

    @Test
    void draftListOpensWithPermittedOrgsAndPurposeAndOpensDraftWithFilteredOrg() {
        GtcpDeclareDraftListPlugin plugin = open(new GtcpDeclareDraftListPlugin(), orgB);
        CommonFilterColumn org = new CommonFilterColumn("org.name");
        CommonFilterColumn system = new CommonFilterColumn("taxsystem.name");
        plugin.filterContainerInit(new FilterContainerInitArgs(Arrays.asList(org, system)));
        // D is permitted but only under the mainland system; the mainland system is no filter item.
        assertEquals(Arrays.asList(String.valueOf(orgA), String.valueOf(orgB)), values(org));
        // The current org B is permitted, so it becomes the default filter value.
        assertEquals(String.valueOf(orgB), org.getDefaultValue());
        assertEquals(Arrays.asList("2"), values(system));

        // The org F7 selector is limited to the same permitted orgs A and B.
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent("org.id");
        plugin.filterContainerBeforeF7Select(f7);
        assertEquals("[id in [" + orgA + ", " + orgB + "]]", f7.getQfilters().toString());

        SetFilterEvent declareFilter = new SetFilterEvent();
        plugin.setFilter(declareFilter);
        SetFilterEvent accrualFilter = new SetFilterEvent();
        open(new GtcpAccrualDraftListPlugin(), orgB).setFilter(accrualFilter);
        // On the same view, the declaration plugin fixes purpose nssb and the accrual plugin fixes
        // sjjt.
        assertEquals("[draftpurpose = nssb]", declareFilter.getQFilters().toString());
        assertEquals("[draftpurpose = sjjt]", accrualFilter.getQFilters().toString());

        DynamicObject taxtype = InMemoryStore.insert("bd_taxcategory", "number", "VAT");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(InMemoryStore.newRow("gtcp_normal_draft_list_entry", "declarestatus", "declared"));
        DynamicObject draft = InMemoryStore.insert("gtcp_normal_draft_list", "billno", "D1", "billstatus", "C",
                "taxsystem", usa, "taxtype", taxtype, "remarks", "r", "entryentity", entries);
        // The draft carries no tax area, so taxareagroup is passed as 0. Its tax type id fills
        // both taxtype and taxcategory, and the org comes from the list filter.
        HyperLinkClickArgs click = new HyperLinkClickArgs("gtcp_normal_draft_list", draft.getPkValue());
        // With a single org in the filter, its id is passed on as org.id.
        plugin.getControlFilters().addFilter("org.id", String.valueOf(orgA));
        plugin.billListHyperLinkClick(click);
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("tpo_declare_main_tsd", page.getFormId());
        assertEquals(Map.of("org.id", orgA, "papers_status", "C", "taxationsys", 2L, "taxtype", taxtype.getLong("id"),
                "taxcategory", taxtype.getLong("id"), "taxareagroup", 0L, "draftPurpose", "nssb", "remarks", "r",
                "declarestatus", "declared"), page.getCustomParams());
        // With two orgs in the filter the page opens without an org.
        plugin.getControlFilters().addFilter("org.id", String.valueOf(orgB));
        plugin.billListHyperLinkClick(click);
        assertFalse(view.getShownForms().get(1).getCustomParams().containsKey("org.id"));
    }

    @Test
    void defaultOrgFallsBackToFirstPermittedOrg() {
        CommonFilterColumn org = new CommonFilterColumn("org.name");
        open(new GtcpDeclareDraftListPlugin(), orgC).filterContainerInit(new FilterContainerInitArgs(Arrays.asList(org)));
        assertEquals(String.valueOf(orgA), org.getDefaultValue());
    }

    @Test
    void accrualBillOperationsNotifyLogAndRefresh() {
        GtcpAccrualDraftListPlugin plugin = open(new GtcpAccrualDraftListPlugin(), orgA);
        Donothing check = new Donothing("gtcp_normal_draft_list", "checkjtd");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(Arrays.asList(1L, 2L));
        // A check with two selected rows is cancelled with one tip; with one row it goes on.
        BeforeDoOperationEventArgs two = new BeforeDoOperationEventArgs(check, rows);
        plugin.beforeDoOperation(two);
        assertTrue(two.isCancel());
        assertEquals(Arrays.asList("请选择一条数据。"), view.getTipNotifications());
        BeforeDoOperationEventArgs one = new BeforeDoOperationEventArgs(check, new ListSelectedRowCollection());
        one.getListSelectedData().add(1L);
        plugin.beforeDoOperation(one);
        assertFalse(one.isCancel());

        // The first stored bos_org row is A, made first by seed, which matches orgId below.
        DynamicObject draft = InMemoryStore.insert("gtcp_normal_draft_list", "billno", "J1", "org", InMemoryStore.rows("bos_org").get(0),
                "taxsystem", usa, "taxtype", InMemoryStore.insert("bd_taxcategory", "number", "CIT"),
                "templatetype", InMemoryStore.insert("bdtaxr_templatetype", "number", "Overseas_CIT"));
        OperationResult viewed = new OperationResult();
        viewed.getBillNos().put(draft.getLong("id"), "J1");
        viewed.getSuccessPkIds().add(draft.getLong("id"));
        // A successful check opens the provision bill list for the draft, passing its bill number
        // and the org and system ids as strings.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(check, "checkjtd", viewed));
        ListShowParameter bills = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", bills.getBillFormId());
        assertEquals(Map.of("isFromDraft", "true", "entitynumber", "J1", "orgId", String.valueOf(orgA), "taxsystem", "2"),
                bills.getCustomParams());

        // Generate and delete show their success notice only when every bill succeeded.
        for (String key : Arrays.asList("newjtd", "deletejtd")) {
            // Each key runs twice, first with one of two bills succeeded and then with both; the
            // notices are cleared between keys.
            Donothing operation = new Donothing("gtcp_normal_draft_list", key);
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operation, key, twoBills(11L)));
            assertEquals(0, view.getSuccessNotifications().size());
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operation, key, twoBills(11L, 12L)));
            assertEquals(1, view.getSuccessNotifications().size());
            view.getSuccessNotifications().clear();
        }
        // Each of the four generate or delete calls refreshes the list, whatever the result; the
        // check does not.
        assertEquals(Arrays.asList("refresh", "refresh", "refresh", "refresh"), view.getInvokedOperations());
        List<String> logs = new ArrayList<>();
        // The check logs under the draft's own template type, while the generate and delete
        // results for ids 11 and 12 log under Overseas_VAT. A partial result logs the failed bill
        // number first, then the succeeded ones.
        InMemoryStore.rows("bos_operatelog").forEach(log -> logs.add(log.getString("templatetype") + ": " + log.getString("description")));
        assertEquals(Arrays.asList("Overseas_CIT: 编号:J1查看计提单成功。",
                "Overseas_VAT: 编号：J2生成计提单失败。编号: J1生成计提单成功。", "Overseas_VAT: 编号: J1 J2生成计提单成功。",
                "Overseas_VAT: 编号：J2删除计提单失败。编号: J1删除计提单成功。", "Overseas_VAT: 编号: J1 J2删除计提单成功。"), logs);
    }

    private static OperationResult twoBills(Long... successIds) {
        OperationResult result = new OperationResult();
        result.setBillCount(2);
        result.getBillNos().put(11L, "J1");
        result.getBillNos().put(12L, "J2");
        result.getSuccessPkIds().addAll(Arrays.asList(successIds));
        return result;
    }

    @Test
    void exportRewritesPeriodOnlyForBillnoWithExactlyOneMatch(@TempDir Path dir) throws Exception {
        // The user's date format shapes the rewritten period text, here as yyyy/MM/dd.
        InMemoryStore.insert("bos_user", "id", USER, "dateformat", "yyyy/MM/dd");
        // D2 is stored twice, so it has two matches, and D3 has none.
        for (String billno : Arrays.asList("D1", "D2", "D2")) {
            InMemoryStore.insert("tpo_declare_main_tsd", "billno", billno, "skssqq", DateUtils.stringToDate("2024-01-01"),
                    "skssqz", DateUtils.stringToDate("2024-03-31"));
        }
        File file = dir.resolve("drafts.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            // Row 0 is the header, with the period column first and the bill number column second.
            String[][] cells = {{"税款所属期", "单据编号"}, {"old", "D1"}, {"old", "D2"}, {"old", "D3"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(cells[i][0]);
                row.createCell(1).setCellValue(cells[i][1]);
            }
            wb.write(out);
        }
        // Only D1, matched by exactly one declaration row, gets its period rewritten as start~end
        // in the user's format; D2 and D3 keep "old".
        open(new GtcpDeclareDraftListPlugin(), orgA).afterExportFile(new ExportFileEvent(file));
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            List<String> periods = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                periods.add(wb.getSheetAt(0).getRow(i).getCell(0).getStringCellValue());
            }
            assertEquals(Arrays.asList("2024/01/01~2024/03/31", "old", "old"), periods);
        }
    }
}
