/*
 * Runs the draft-list operation plug-ins through OperationRunner on drafts saved in an in-memory
 * store. Each test checks the operation result, the reloaded drafts and bills, and the messages
 * recorded by the two MQ senders. setUp clears the store and both SENT lists and adds one org.
 * After each test the context is reset to user 1 so that a user switch does not carry over.
 * draft() saves a gtcp_normal_draft_list with one entry row and a tpo_declare_main_tsd row under
 * the same primary key.
 */
package kd.taxc.gtcp.opplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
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
 * The draft-list operations, run as the host runs them on selected drafts.
 */
class DeclareListOpTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        MultiDeclareMQSender.SENT.clear();
        OverSeaMQSender.SENT.clear();
        org = InMemoryStore.insert("bos_org", "name", "org A");
    }

    @AfterEach
    void resetUser() {
        // Restores user 1 with org 0 after a test that set user 7.
        RequestContext.set(new RequestContext(1L, 0L));
    }

    /** A draft of the org with one entry row, and its declare main. */
    private static DynamicObject draft(String billno, DynamicObject org, String billstatus, String declarestatus,
                                       String payrefundstatus, String bqybtse, Object... more) {
        // The entry row holds the declare and pay statuses and bqybtse. The pay test expects
        // bqybtse to decide between paid and nopay.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.add(InMemoryStore.newRow("entryentity", "declarestatus", declarestatus, "payrefundstatus", payrefundstatus,
                "bqybtse", new BigDecimal(bqybtse)));
        // The extra field name and value pairs are set first, then the fixed fields below are set
        // over them.
        DynamicObject draft = InMemoryStore.newRow("gtcp_normal_draft_list", more);
        draft.set("billno", billno);
        draft.set("billstatus", billstatus);
        draft.set("org", org);
        draft.set("entryentity", entry);
        InMemoryStore.save(draft);
        // The declare main is stored under the draft's own primary key.
        InMemoryStore.insert("tpo_declare_main_tsd", "id", draft.getPkValue(), "billno", billno);
        return draft;
    }

    private static OperationResult run(AbstractOperationServicePlugIn plugIn, String key, DynamicObject... drafts) {
        return OperationRunner.run(plugIn, key, new OperateOption(), drafts);
    }

    /**
     * Reloads by primary key and entity name, so the asserts see what was saved rather than the
     * object in hand.
     */
    private static DynamicObject stored(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
    }

    private static DynamicObject entry(DynamicObject draft) {
        return stored(draft).getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void confirmDeclareReportsTheDraftsDeclared() {
        DynamicObject draft = draft("D1", org, "C", "editing", "unpayrefund", "100");
        OperationResult result = run(new GtcpDeclareListApplyOp(), "confirmdeclare", draft);
        assertTrue(result.isSuccess());
        // One apply message is expected, listing the draft id with declarestatus "declared".
        assertEquals(List.of(Map.of("action", "apply", "ids", List.of(draft.getPkValue()),
                "params", Map.of(draft.getPkValue(), Map.of("declarestatus", "declared")))), MultiDeclareMQSender.SENT);
    }

    @Test
    void confirmPayRefundReportsPaidOrNopayByTheAmount() {
        DynamicObject paid = draft("D1", org, "C", "declared", "unpayrefund", "100");
        // An amount of 0.00 is expected to give "nopay" and 100 to give "paid", both in one pay
        // message.
        DynamicObject zero = draft("D2", org, "C", "declared", "unpayrefund", "0.00");
        OperationResult result = run(new GtcpDeclareListPayRefundOp(), "confirmpayrefund", paid, zero);
        assertTrue(result.isSuccess());
        assertEquals("pay", MultiDeclareMQSender.SENT.get(0).get("action"));
        assertEquals(Map.of(paid.getPkValue(), Map.of("paystatus", "paid"), zero.getPkValue(), Map.of("paystatus", "nopay")),
                MultiDeclareMQSender.SENT.get(0).get("params"));
    }

    @Test
    void oneFailingDraftFailsTheWholeConfirmBatch() {
        // Billstatus C with status editing can be declared, but billstatus A cannot. For pay, only
        // the declared draft D3 qualifies.
        DynamicObject audited = draft("D1", org, "C", "editing", "unpayrefund", "0");
        DynamicObject saved = draft("D2", org, "A", "editing", "unpayrefund", "0");
        DynamicObject declared = draft("D3", org, "C", "declared", "unpayrefund", "0");
        OperationResult declare = run(new GtcpDeclareListApplyOp(), "confirmdeclare", audited, saved);
        OperationResult pay = run(new GtcpDeclareListPayRefundOp(), "confirmpayrefund", declared, audited);
        assertFalse(declare.isSuccess());
        assertTrue(declare.getMessage().contains("D2") && !declare.getMessage().contains("D1"));
        assertFalse(pay.isSuccess());
        assertTrue(pay.getMessage().contains("D1") && !pay.getMessage().contains("D3"));
        // Each failed batch writes one operate log row. Neither batch sends an MQ message, even
        // for the drafts that passed.
        assertEquals(2, InMemoryStore.rows("bos_operatelog").size());
        assertTrue(MultiDeclareMQSender.SENT.isEmpty());
    }

    @Test
    void cancelPayRefundResetsTheDraftsAndTheirBills() {
        DynamicObject draft = draft("D1", org, "C", "declared", "payrefund", "100");
        // The payment date is set and saved again, so the cancel can be seen to clear it.
        draft.getDynamicObjectCollection("entryentity").get(0).set("payrefunddate", DateUtils.stringToDate("2024-04-10"));
        InMemoryStore.save(draft);
        // A bill tied to the draft with payrefstatus "pay". The cancel is expected to reset it to
        // "nopay".
        DynamicObject bill = InMemoryStore.insert("gtcp_taxpay_refund_bill", "billno", "P1", "org", org, "draftid", draft,
                "datasouce", "1", "payrefstatus", "pay");
        OperationResult result = run(new GtcpDeclareListUnPayRefundOp(), "unpayrefund", draft);
        assertTrue(result.isSuccess());
        assertEquals("unpayrefund", entry(draft).getString("payrefundstatus"));
        assertNull(entry(draft).get("payrefunddate"));
        assertEquals("nopay", stored(bill).getString("payrefstatus"));
        // An overseas message names the action, the draft ids and the draft entity. The
        // multi-declare message marks the draft "unpaid".
        assertEquals(Map.of("action", "unpayrefund", "ids", List.of(draft.getPkValue()), "entity", "gtcp_normal_draft_list"),
                OverSeaMQSender.SENT.get(0));
        assertEquals(Map.of(draft.getPkValue(), Map.of("paystatus", "unpaid")), MultiDeclareMQSender.SENT.get(0).get("params"));
    }

    @Test
    void cancelPayRefundSkipsDraftsOfOrgsTheUserLacks() {
        DynamicObject other = InMemoryStore.insert("bos_org", "name", "org B");
        // User 7 may use only org A, so D2 of org B is expected to fail.
        InMemoryStore.insert("perm_userorg", "user", 7L, "org", org.getPkValue());
        RequestContext.set(new RequestContext(7L, 0L));
        DynamicObject mine = draft("D1", org, "C", "declared", "payrefund", "100");
        DynamicObject theirs = draft("D2", other, "C", "declared", "payrefund", "100");
        OperationResult result = run(new GtcpDeclareListUnPayRefundOp(), "unpayrefund", mine, theirs);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("D2") && !result.getMessage().contains("D1"));
        // The batch fails as a whole, yet D1 is still processed and listed alone among the
        // successful ids, while D2 stays unchanged.
        assertEquals(List.of(mine.getPkValue()), result.getSuccessPkIds());
        assertEquals("unpayrefund", entry(mine).getString("payrefundstatus"));
        assertEquals("payrefund", entry(theirs).getString("payrefundstatus"));
    }

    @Test
    void confirmPayRefundOfOneDraftCreatesItsBills() {
        DynamicObject sys = InMemoryStore.insert("bd_taxationsys", "number", "DEU");
        DynamicObject category = InMemoryStore.insert("bd_taxcategory", "number", "VAT");
        DynamicObject area = InMemoryStore.insert("bd_taxareagroup", "number", "DE");
        DynamicObject draft = draft("D1", org, "C", "declared", "unpayrefund", "100", "taxsystem", sys, "taxtype", category,
                "taxareagroup", area, "skssqq", DateUtils.stringToDate("2024-01-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        // A calendar row with the same org, system, category, area and period. Its deadline
        // 2024-04-30 is expected as the bill's paymentenddate.
        InMemoryStore.insert("tctb_taxcalendar", "org", org, "taxationsys", sys, "taxcategory", category, "taxareagroup", area,
                "skssqq", DateUtils.stringToDate("2024-01-01"), "skssqz", DateUtils.stringToDate("2024-03-31"),
                "jkjzrq", DateUtils.stringToDate("2024-04-30"));
        OperateOption option = new OperateOption();
        // The option variables carry the draft id, template type, date, status and remark as
        // strings.
        option.setVariableValue("id", draft.getPkValue().toString());
        option.setVariableValue("templatetype", "Overseas_VAT");
        option.setVariableValue("payrefunddate", "2024-04-10");
        option.setVariableValue("payrefundstatus", "payrefund");
        option.setVariableValue("remark", "paid by transfer");
        OperationResult result = OperationRunner.run(new GtcpDeclarePayRefundConfirmOp(), "confirmpayrefund", option, draft);
        assertTrue(result.isSuccess());
        assertEquals("payrefund", entry(draft).getString("payrefundstatus"));
        assertEquals(DateUtils.stringToDate("2024-04-10"), entry(draft).getDate("payrefunddate"));
        List<DynamicObject> bills = InMemoryStore.rows("gtcp_taxpay_refund_bill");
        assertEquals(1, bills.size());
        assertEquals(draft.getPkValue(), bills.get(0).get("draftid.id"));
        assertEquals("pay", bills.get(0).getString("payrefstatus"));
        // compareTo ignores scale, so an amount stored as 100.00 still equals 100.
        assertEquals(0, new BigDecimal("100").compareTo(bills.get(0).getBigDecimal("amount")));
        assertEquals(DateUtils.stringToDate("2024-04-30"), bills.get(0).getDate("paymentenddate"));
        assertEquals(Map.of("action", "payrefund", "ids", List.of(draft.getPkValue()), "entity", "gtcp_normal_draft_list"),
                OverSeaMQSender.SENT.get(0));
    }
}
