/*
 * Runs the pay/refund bill's save, delete and cancel ("unpayrefund") operation plug-ins through
 * OperationRunner against an in-memory store. It then checks the stored rows, the validation texts
 * and the messages the two MQ senders recorded. setUp rebuilds the shared master data before each
 * test: one tax org, a DEU taxation system in USD, VAT and CIT enabled in area DE with month,
 * season and year deadlines, and a January-start tax year for VAT only. bill() builds unsaved bill
 * rows from those defaults, and draft() stores a draft that generated bills can point to. stored()
 * reloads a row, so assertions read what was persisted.
 */
package kd.taxc.gtcp.opplugin.payrefund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The pay/refund bill operations, run as the host runs them on selected bills.
 */
class PayRefundBillOpTest {

    /**
     * Entity name of the pay/refund bill; bill() builds rows of it and the tests count and reload
     * rows by it.
     */
    private static final String BILL = "gtcp_taxpay_refund_bill";

    /**
     * Master data rows set anew by setUp for each test; bill() uses them as defaults and the tests
     * link further rows to them.
     */
    private DynamicObject org;
    private DynamicObject usd;
    private DynamicObject sys;
    private DynamicObject vat;
    private DynamicObject cit;
    private DynamicObject area;

    /** Org A pays VAT and CIT per month, season or year in one area; only VAT has a tax year (from January 1st). */
    @BeforeEach
    void setUp() {
        // The store and both senders' static SENT lists outlive a test, so they are emptied first;
        // otherwise SENT.get(0) could read a message left by an earlier test.
        InMemoryStore.clear();
        MultiDeclareMQSender.SENT.clear();
        OverSeaMQSender.SENT.clear();
        org = InMemoryStore.insert("bos_org", "name", "org A");
        // The tax org row reuses the org's primary key as its own id.
        InMemoryStore.insert("bastax_taxorg", "id", org.getPkValue(), "org", org, "istaxpayer", true, "status", "1");
        usd = InMemoryStore.insert("bd_currency", "number", "USD");
        sys = InMemoryStore.insert("bd_taxationsys", "number", "DEU", "currency", usd);
        vat = InMemoryStore.insert("bd_taxcategory", "number", "VAT");
        cit = InMemoryStore.insert("bd_taxcategory", "number", "CIT");
        area = InMemoryStore.insert("bd_taxareagroup", "number", "DE");
        // One enabled entry per category, each with the same three deadline kinds; month, season
        // and year are the spans the save tests expect a bill's period to fit, so a two-month
        // period fails.
        DynamicObjectCollection hws = new DynamicObjectCollection();
        for (DynamicObject category : List.of(vat, cit)) {
            hws.add(InMemoryStore.newRow("hwsentryentity", "hwsenable", true, "hwstaxtype", category, "hwstaxarea", area,
                    "hwsdeadline", "month,season,year"));
        }
        InMemoryStore.insert("tctb_tax_main", "orgid", org, "taxationsys", sys, "hwsentryentity", hws);
        // CIT gets no tax period here, so a CIT bill passes only in tests that insert one (P3 in
        // the rejection test relies on its absence).
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", sys, "taxcategory", vat, "startmonth", 1, "startday", 1);
    }

    /**
     * Expected dates and the bills' dates come from this one parser, so equal texts compare equal
     * in assertEquals.
     */
    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    /** An entered VAT bill of org A, in USD, paid on 2024-04-10; more name/value pairs replace these. */
    private DynamicObject bill(String billno, String skssqq, String skssqz, Object... more) {
        // The row is built but not stored: the rejection test counts one stored row after four
        // rejected bills, so a test stores a bill itself or hands it to an operation.
        DynamicObject bill = InMemoryStore.newRow(BILL, "billno", billno, "org", org, "taxationsys", sys, "taxcategory", vat,
                "taxareagroup", area, "skssqq", date(skssqq), "skssqz", date(skssqz), "coin", usd, "amount", new BigDecimal("100"),
                "datasouce", "2", "taxestype", "pay", "payrefunddate", date("2024-04-10"));
        // Pairs are a name then a value, set after the defaults, so bill("P2", ..., "taxcategory",
        // cit) turns the VAT bill into a CIT one; a name that is not a String throws
        // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return bill;
    }

    /** A paid draft with its declare main. */
    private static DynamicObject draft() {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        // The single entry is marked paid on the same day as bill()'s payrefunddate; the delete
        // and cancel tests expect this status to change.
        entry.add(InMemoryStore.newRow("entryentity", "payrefundstatus", "payrefund", "payrefunddate", date("2024-04-10")));
        DynamicObject draft = InMemoryStore.insert("gtcp_normal_draft_list", "billno", "D1", "entryentity", entry);
        // The declare main row takes the draft's primary key as its id, so both rows share one
        // key.
        InMemoryStore.insert("tpo_declare_main_tsd", "id", draft.getPkValue(), "billno", "D1");
        return draft;
    }

    private static OperationResult run(AbstractOperationServicePlugIn plugIn, String key, DynamicObject... bills) {
        // Every run gets a fresh OperateOption with no variables set.
        return OperationRunner.run(plugIn, key, new OperateOption(), bills);
    }

    private static DynamicObject stored(DynamicObject row) {
        // Reloads by primary key and entity name, so an assertion sees the persisted row instead
        // of the object the test still holds.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }

    private static String draftStatus(DynamicObject draft) {
        // Reads only the first entry row, the single one that draft() creates.
        return stored(draft).getDynamicObjectCollection("entryentity").get(0).getString("payrefundstatus");
    }

    @Test
    void saveSetsTheStatusAndPaymentDeadline() {
        // VAT calendar row for January to March 2024, with payment due 2024-04-30; P1 covers
        // exactly that span, so its deadline is expected to come from here.
        InMemoryStore.insert("tctb_taxcalendar", "org", org, "taxationsys", sys, "taxcategory", vat, "taxareagroup", area,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"), "jkjzrq", date("2024-04-30"));
        // CIT's tax year starts on February 1st, so its first season runs from February to April.
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", sys, "taxcategory", cit, "startmonth", 2, "startday", 1);
        // P2 runs from February to April, the first season of the CIT year set above, so both
        // bills are expected to save.
        OperationResult result = run(new GtcpTaxPayRefundSaveOP(), "save", bill("P1", "2024-01-01", "2024-03-31"),
                bill("P2", "2024-02-01", "2024-04-30", "taxcategory", cit));
        assertTrue(result.isSuccess());
        assertTrue(result.getValidateErrors().isEmpty());
        assertEquals(2, InMemoryStore.rows(BILL).size());
        // The first stored row is expected to be P1, whose status becomes pay and whose deadline
        // comes from the calendar row.
        DynamicObject saved = InMemoryStore.rows(BILL).get(0);
        assertEquals("pay", saved.getString("payrefstatus"));
        assertEquals(date("2024-04-30"), saved.getDate("paymentenddate"));
        // One save message covers the whole batch and carries the ids of both stored bills in
        // store order.
        assertEquals("save", OverSeaMQSender.SENT.get(0).get("action"));
        assertEquals(InMemoryStore.rows(BILL).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()),
                OverSeaMQSender.SENT.get(0).get("ids"));
    }

    @Test
    void saveRejectsOverlapOtherCurrencyNoTaxPeriodAndPeriodFittingNoDeadline() {
        // OLD covers 2024-01-15 to 2024-04-14 for the same org, system, VAT and area.
        InMemoryStore.save(bill("OLD", "2024-01-15", "2024-04-14"));
        DynamicObject eur = InMemoryStore.insert("bd_currency", "number", "EUR");
        // Each bill fails one check: P1 overlaps OLD from January 15 to March 31; P2 is in EUR
        // while DEU uses USD; P3 is CIT, which has no tax period here; P4 spans two months, which
        // is no month, season or year.
        OperationResult result = run(new GtcpTaxPayRefundSaveOP(), "save",
                bill("P1", "2024-01-01", "2024-03-31"),
                bill("P2", "2024-07-01", "2024-09-30", "coin", eur),
                bill("P3", "2024-07-01", "2024-09-30", "taxcategory", cit),
                bill("P4", "2024-07-01", "2024-08-31"));
        // Every bill is rejected, so nothing is saved, only OLD stays and no MQ message is sent.
        assertFalse(result.isSuccess());
        // One text per bill in bill order: overlap with OLD's period, currency unlike the
        // system's, no usable tax period, and a period that does not fit the tax period and
        // payment deadline.
        assertEquals(List.of("税款所属期与同一税务组织、税收制度、税种、税收辖区数据：OLD的税款所属期存在交集，请修改。",
                "该币别与此税收制度下的币别不相符。", "未找到可用的纳税期间。", "税款所属期起止与适用的纳税期间及缴纳期限不符，请修改。"),
                result.getValidateErrors());
        assertEquals(1, InMemoryStore.rows(BILL).size());
        assertTrue(OverSeaMQSender.SENT.isEmpty());
    }

    @Test
    void saveChecksTheNewBillsOfABatchAgainstEachOtherAndKeepsAnEnteredDeadline() {
        // M1 (January) and M2 (February) are new bills of one batch that meet without overlapping,
        // so both are expected to save.
        OperationResult result = run(new GtcpTaxPayRefundSaveOP(), "save",
                bill("M1", "2024-01-01", "2024-01-31", "paymentenddate", date("2024-02-20")), bill("M2", "2024-02-01", "2024-02-29"));
        assertTrue(result.isSuccess());
        assertEquals(2, InMemoryStore.rows(BILL).size());
        // No calendar row: the deadline entered stays.
        assertEquals(date("2024-02-20"), InMemoryStore.rows(BILL).get(0).getDate("paymentenddate"));

        // CIT's tax year starts on July 1st: the year 2024-07~2025-06 holds the month 2025-02.
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", sys, "taxcategory", cit, "startmonth", 7, "startday", 1);
        result = run(new GtcpTaxPayRefundSaveOP(), "save", bill("Y1", "2024-07-01", "2025-06-30", "taxcategory", cit),
                bill("M3", "2025-02-01", "2025-02-28", "taxcategory", cit));
        // Y1 covers 2024-07 to 2025-06, which holds M3's February 2025, so only M3 is reported,
        // naming Y1, an unsaved bill of the same batch; Y1 itself is saved, which makes three
        // rows.
        assertEquals(List.of("税款所属期与同一税务组织、税收制度、税种、税收辖区数据：Y1的税款所属期存在交集，请修改。"), result.getValidateErrors());
        assertEquals(3, InMemoryStore.rows(BILL).size());
    }

    @Test
    void deleteRemovesTheDraftsBillsAndResetsTheDraft() {
        DynamicObject draft = draft();
        // P1 and P2 both come from the draft (datasouce 1 with a draftid); P3 was entered by hand
        // and has no draft.
        DynamicObject paid = InMemoryStore.save(bill("P1", "2024-01-01", "2024-03-31", "datasouce", "1", "draftid", draft,
                "payrefstatus", "pay"));
        InMemoryStore.save(bill("P2", "2024-01-01", "2024-03-31", "datasouce", "1", "draftid", draft, "taxcategory", cit,
                "payrefstatus", "pay"));
        DynamicObject entered = InMemoryStore.save(bill("P3", "2024-04-01", "2024-06-30", "payrefstatus", "pay"));
        // Only P1 is selected, yet P2 is expected to go too because it belongs to the same draft,
        // while P3 stays.
        OperationResult result = run(new GtcpTaxPayRefundDeleteOp(), "delete", paid);
        assertTrue(result.isSuccess());
        assertEquals(List.of(entered.getPkValue()),
                InMemoryStore.rows(BILL).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The draft entry is reset to unpayrefund, and the multi-declare sender gets one cancelpay
        // message that marks the draft unpaid.
        assertEquals("unpayrefund", draftStatus(draft));
        assertEquals(Map.of("action", "cancelpay", "ids", List.of(draft.getPkValue()),
                "params", Map.of(draft.getPkValue(), Map.of("paystatus", "unpaid"))), MultiDeclareMQSender.SENT.get(0));
        // The overseas delete message lists only the selected P1, not P2, which was removed along
        // with it.
        assertEquals("delete", OverSeaMQSender.SENT.get(0).get("action"));
        assertEquals(List.of(paid.getPkValue()), OverSeaMQSender.SENT.get(0).get("ids"));
    }

    @Test
    void cancelResetsConfirmedBillsAndTheirDraftAndRefusesUnconfirmedOnes() {
        DynamicObject draft = draft();
        DynamicObject paid = InMemoryStore.save(bill("P1", "2024-01-01", "2024-03-31", "datasouce", "1", "draftid", draft,
                "payrefstatus", "pay"));
        // P2 is not confirmed (nopay), so it alone fails with the not-yet-confirmed text and keeps
        // its 2024-04-10 date.
        DynamicObject open = InMemoryStore.save(bill("P2", "2024-04-01", "2024-06-30", "payrefstatus", "nopay"));
        // Generated from a draft, but linked to none.
        DynamicObject unlinked = InMemoryStore.save(bill("P3", "2024-04-01", "2024-06-30", "datasouce", "1", "payrefstatus", "pay"));
        // Both the linked P1 and the unlinked P3 succeed, and the overseas message lists just
        // those two ids.
        OperationResult result = run(new GtcpCancelTaxPayRefundUpdateSaveOP(), "unpayrefund", paid, open, unlinked);
        assertEquals(List.of("当前数据尚未确认缴/退税。"), result.getValidateErrors());
        assertEquals(List.of(paid.getPkValue(), unlinked.getPkValue()), result.getSuccessPkIds());
        assertEquals("nopay", stored(paid).getString("payrefstatus"));
        assertEquals("nopay", stored(unlinked).getString("payrefstatus"));
        // Cancelling clears the payment date on each bill that succeeds.
        assertNull(stored(paid).getDate("payrefunddate"));
        assertEquals(date("2024-04-10"), stored(open).getDate("payrefunddate"));
        assertEquals("unpayrefund", draftStatus(draft));
        assertEquals(Map.of(draft.getPkValue(), Map.of("paystatus", "unpaid")), MultiDeclareMQSender.SENT.get(0).get("params"));
        assertEquals("unpayrefund", OverSeaMQSender.SENT.get(0).get("action"));
        assertEquals(List.of(paid.getPkValue(), unlinked.getPkValue()), OverSeaMQSender.SENT.get(0).get("ids"));
        // An operation log row is expected whose description names the cancelled bill P1.
        assertTrue(InMemoryStore.rows("bos_operatelog").get(0).getString("description").contains("P1"));
    }

    @Test
    void cancellingOneOfAUsaCitDraftsBillsLeavesTheDraftPartPaid() {
        DynamicObject usa = InMemoryStore.insert("bd_taxationsys", "number", "USA");
        DynamicObject usaCit = InMemoryStore.insert("bd_taxcategory", "number", "USA-CIT");
        DynamicObject draft = draft();
        // F1 and S1 are both USA-CIT bills on one draft; S1 stays paid, dated 2024-04-20.
        DynamicObject federal = InMemoryStore.save(bill("F1", "2024-01-01", "2024-03-31", "taxationsys", usa, "taxcategory", usaCit,
                "datasouce", "1", "draftid", draft, "payrefstatus", "pay"));
        InMemoryStore.save(bill("S1", "2024-01-01", "2024-03-31", "taxationsys", usa, "taxcategory", usaCit,
                "datasouce", "1", "draftid", draft, "payrefstatus", "pay", "payrefunddate", date("2024-04-20")));
        assertTrue(run(new GtcpCancelTaxPayRefundUpdateSaveOP(), "unpayrefund", federal).isSuccess());
        DynamicObject row = stored(draft).getDynamicObjectCollection("entryentity").get(0);
        // While S1 is still paid, the draft entry is expected to read partpayrefund with S1's
        // date, and the multi-declare message to say paying rather than unpaid.
        assertEquals("partpayrefund", row.getString("payrefundstatus"));
        assertEquals(date("2024-04-20"), row.getDate("payrefunddate"));
        assertEquals(Map.of(draft.getPkValue(), Map.of("paystatus", "paying")), MultiDeclareMQSender.SENT.get(0).get("params"));
    }
}
