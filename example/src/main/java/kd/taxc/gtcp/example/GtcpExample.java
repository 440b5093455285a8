/*
 * Runs the tax business queries, list plug-ins, operation plug-ins and one data-fetch plug-in
 * against rows it first writes into InMemoryStore, and prints each result under a numbered label.
 * The seeded rows carry the same id constants that are later passed as query arguments, so lookups
 * for org 101, the USA system, the CIT category and California find them. The steps share the
 * static rows set by seed() and the RequestContext set in main. Later steps also read what earlier
 * ones leave in the store: the operation step reads the refund bill that the confirm operation
 * created.
 */
package kd.taxc.gtcp.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.InMemoryStore;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DraftCateGory;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.gtcp.business.draft.GtcpFetchDataBussiness;
import kd.taxc.gtcp.business.draft.UsaCitBussiness;
import kd.taxc.gtcp.business.provision.GtcpProvisionPlanBusiness;
import kd.taxc.gtcp.business.taxcalendar.GtcpTaxCalendarBussiness;
import kd.taxc.gtcp.business.taxorg.GtcpTaxOrgCommonBusiness;
import kd.taxc.gtcp.common.dto.DraftRequestVo;
import kd.taxc.gtcp.formplugin.basedeclare.GtcpDeclareDraftListPlugin;
import kd.taxc.gtcp.formplugin.fetchdata.GeneralVatDynamicRowListFetchPlugin;
import kd.taxc.gtcp.formplugin.sharefactor.UsaShareFactorList;
import kd.taxc.gtcp.opplugin.declare.GtcpDeclarePayRefundConfirmOp;
import kd.taxc.gtcp.opplugin.payrefund.GtcpCancelTaxPayRefundUpdateSaveOP;

/**
 * The project's start: seeds a small data set into the store, then runs the business layer and each kind of
 * plug-in the way the host would, and prints what came back.
 */
public class GtcpExample {

    /**
     * These ids serve both as keys of the seeded rows and as query arguments. CIT and FEDERAL
     * equal the constants that UsaShareFactorBusiness and GtcpUSACITDraftDynCalculateBusiness
     * hold, so the rows seeded here meet their filters.
     */
    static final long USA = 2L;
    static final long CIT = 1641488655174373376L;
    static final long FT = 1682650334692126720L;
    static final long FEDERAL = 1681071243350195200L;
    static final long CALIFORNIA = 6L;
    static final long ORG = 101L;

    /**
     * These are rows written by seed() and read by the later steps; each stays null until seed()
     * runs, so main must call it first.
     */
    static DynamicObject usd;
    static DynamicObject usa;
    static DynamicObject cit;
    static DynamicObject ft;
    static DynamicObject federal;
    static DynamicObject california;
    static DynamicObject org;
    static DynamicObject draft;

    public static void main(String[] args) {
        // Seeding comes first because every later step queries the store or reads the static rows.
        // The request context is set before the first business or plug-in call.
        seed();
        RequestContext.set(new RequestContext(1L, ORG));
        business();
        lists();
        operations();
        fetchData();
    }

    static void seed() {
        // Each row with entries is built with newRow, gets its entry rows through entry(), and
        // only then is passed to save.
        org = InMemoryStore.insert("bos_org", "id", ORG, "name", "US Holdings Inc.");
        usd = InMemoryStore.insert("bd_currency", "id", 11L, "number", "USD");
        usa = InMemoryStore.insert("bd_taxationsys", "id", USA, "number", "USA", "name", "United States", "currency", usd);
        cit = InMemoryStore.insert("bd_taxcategory", "id", CIT, "number", "USA-CIT", "name", "Corporate income tax");
        ft = InMemoryStore.insert("bd_taxcategory", "id", FT, "number", "USA-FT", "name", "Federal tax");
        federal = InMemoryStore.insert("bd_taxareagroup", "id", FEDERAL, "number", "US-FED", "name", "Federal");
        california = InMemoryStore.insert("bd_taxareagroup", "id", CALIFORNIA, "number", "US-CA", "name", "California");
        DynamicObject taxOrg = InMemoryStore.newRow("bastax_taxorg", "id", ORG, "org", org, "istaxpayer", true, "status", "1");
        // The identification entry row is returned so that the applicable tax type entry can be
        // nested under it, giving org 101 USA with CIT.
        DynamicObject identification = entry(taxOrg, "entryentity", "entry_taxationsys", usa);
        entry(identification, "entry_applytaxtype", "fbasedataid", cit);
        InMemoryStore.save(taxOrg);
        DynamicObject taxMain = InMemoryStore.newRow("tctb_tax_main", "orgid", org, "taxationsys", usa);
        // CIT has deadlines "season,year". Among the overseas rows, California is enabled for CIT
        // and the federal group only for USA-FT, so California is the one overseas area for CIT.
        entry(taxMain, "entryentity", "taxtype", cit, "deadline", "season,year");
        entry(taxMain, "hwsentryentity", "hwsenable", true, "hwstaxtype", cit, "hwstaxarea", california, "hwsdeadline", "season,year");
        entry(taxMain, "hwsentryentity", "hwsenable", true, "hwstaxtype", ft, "hwstaxarea", federal, "hwsdeadline", "year");
        InMemoryStore.save(taxMain);
        // The CIT tax year starts on 1 July, so the Q3 2024 period used below, 2024-07-01 to
        // 2024-09-30, begins on a tax year start.
        InMemoryStore.insert("gtcp_taxperiod", "org", org, "taxationsys", usa, "taxcategory", cit, "startmonth", 7, "startday", 1);
        // This calendar row holds the Q3 California declaration deadline (2024-10-31) and payment
        // deadline (2024-11-15). business() asks for exactly this org, system, category, area and
        // period.
        InMemoryStore.insert("tctb_taxcalendar", "org", org, "taxationsys", usa, "taxcategory", cit, "taxareagroup", california,
                "skssqq", date("2024-07-01"), "skssqz", date("2024-09-30"), "sbjzrq", date("2024-10-31"), "jkjzrq", date("2024-11-15"));
        // The seasonal California CIT provision plan is tied to org 101 through the share plan's
        // org entry and rule entry.
        DynamicObject plan = InMemoryStore.insert("tctb_provision_plan", "taxsystem", usa, "taxarea", california, "taxtype", cit, "cycle", "season");
        DynamicObject sharePlan = InMemoryStore.newRow("tctb_provision_shareplan");
        entry(sharePlan, "orgentity", "org", org);
        entry(sharePlan, "ruleentity", "rule", plan);
        InMemoryStore.save(sharePlan);
        // This template row's model 1 and type USA_CIT match the DeclareRequestModel built in
        // business().
        InMemoryStore.insert("bdtaxr_template", "id", 1686895520800370688L, "model", 1L, "templatetype", "USA_CIT");
        DynamicObject bizType = InMemoryStore.insert("gtcp_biztype", "number", "WP-00023");
        DynamicObject ftItem = InMemoryStore.insert("gtcp_fetchitem", "number", "FT-01", "name", "Federal taxable income",
                "taxationsys", usa, "taxcategory", ft, "taxareagroup", federal, "biztype", bizType);
        // The federal rule lies in the FEDERAL group, which GtcpUSACITDraftDynCalculateBusiness
        // drops unless usaCitOrgIncludeUsaFt is "true". Its rulepurpose lists both nssb and sjjt.
        DynamicObject ftRule = InMemoryStore.insert("gtcp_accessconfig", "org", org, "taxationsys", usa, "taxcategory", ft,
                "taxareagroup", federal, "accessproject", ftItem, "rulepurpose", "nssb,sjjt", "reportitem", "usacit_ft#taxable",
                "fetchentryentity", "entryentity");
        // Both amounts on the federal rule fall inside Q3 2024. GtcpDraftCalculateBusiness sums
        // non-null amounts whose bizdate lies in the period, which gives 1200.50 + 800 = 2000.50
        // for this rule.
        InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", ftRule, "bizdate", date("2024-08-15"), "amount", new BigDecimal("1200.50"));
        InMemoryStore.insert("gtcp_sourcedata", "org", org, "rule", ftRule, "bizdate", date("2024-09-20"), "amount", new BigDecimal("800"));
        // UsaShareFactorBusiness keys this factor as "sharefactor_6", from the California id, with
        // value 0.35.
        InMemoryStore.insert("gtcp_usasharefactor", "org", org, "taxareagroup", california, "skssqq", date("2024-07-01"),
                "skssqz", date("2024-09-30"), "sharefactor", new BigDecimal("0.35"));
        // The draft has exactly one entry row, which starts as declared and unpayrefund with 1200
        // as bqybtse. draftStatus() reads that row's payrefundstatus after each operation.
        draft = InMemoryStore.newRow("gtcp_normal_draft_list", "billno", "DRAFT-001", "billstatus", "C", "org", org,
                "taxsystem", usa, "taxtype", cit, "taxareagroup", california, "skssqq", date("2024-07-01"), "skssqz", date("2024-09-30"),
                "draftpurpose", "nssb", "templatetype", InMemoryStore.insert("bdtaxr_templatetype", "id", 10L, "number", "USA_CIT"));
        entry(draft, "entryentity", "declarestatus", "declared", "payrefundstatus", "unpayrefund", "bqybtse", new BigDecimal("1200"));
        InMemoryStore.save(draft);
        // The declaration main row is given the draft's own primary key, so the two share one id.
        InMemoryStore.insert("tpo_declare_main_tsd", "id", draft.getPkValue(), "billno", "DRAFT-001");
    }

    static void business() {
        System.out.println("== Business layer");
        // Seeded org 101 is a taxpayer with status "1" and lists USA with CIT in its
        // identification entries, so it should appear for USA CIT.
        System.out.println("1. taxpayer orgs for USA CIT: " + GtcpTaxOrgCommonBusiness.queryTaxOrgIdByTaxType(USA, CIT)
                + ", valid taxpayer ids: " + GtcpTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayerWithPerm());
        System.out.println("2. default period: " + GtcpTaxOrgCommonBusiness.queryDefaultTaxPeriod(ORG, USA, CIT)
                + ", overseas periods (CA): " + GtcpTaxOrgCommonBusiness.queryHwsTaxlimit(ORG, USA, CIT, CALIFORNIA)
                + ", overseas areas: " + GtcpTaxOrgCommonBusiness.queryHwsTaxAreaByOrgId(ORG, USA, CIT)
                + ", tax mains: " + GtcpTaxOrgCommonBusiness.queryTaxcMainByOrgIds(Arrays.asList(ORG), USA));
        // The calendar map is fetched once for the one key from calendarParam() and passed to both
        // date lookups below. The two null arguments are passed through unchanged.
        List<Map<String, Object>> calendarParams = Arrays.asList(calendarParam());
        Map<String, Map<String, Map<String, Object>>> calendar = GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrqByDateAndTaxFields(calendarParams, null, null);
        // For Q3 2024 in California, the seeded calendar row holds 2024-10-31 and 2024-11-15.
        System.out.println("3. 2024 Q3 declaration deadline: " + DateUtils.format(GtcpTaxCalendarBussiness.queryTaxCalendarSbjzrq(
                ORG, USA, CIT, CALIFORNIA, date("2024-07-01"), date("2024-09-30"), calendar)) + ", payment deadline: "
                + DateUtils.format(GtcpTaxCalendarBussiness.queryTaxCalendarJkjzrq(ORG, USA, CIT, CALIFORNIA, date("2024-07-01"),
                date("2024-09-30"), calendar)));
        // This builds a HW_QYSDS draft request for USA CIT and wraps it in DraftRequestVo; the
        // printout shows the template type and id the wrapper gives.
        DraftRequest draftRequest = new DraftRequest();
        draftRequest.setCategory(DraftCateGory.HW_QYSDS.getCategory());
        draftRequest.setTaxationsys(USA);
        draftRequest.setTaxcatetory(CIT);
        draftRequest.setTaxareagroup(1616686278185582592L);
        DraftRequestVo requestVo = new DraftRequestVo(draftRequest);
        System.out.println("4. USA CIT standard declaration: " + UsaCitBussiness.checkIsUsaSds(String.valueOf(USA), String.valueOf(CIT))
                + "; 7. request template: " + requestVo.getTemplateType() + " / " + requestVo.getTemplateId());
        // The request matches the seeded template (model 1, USA_CIT) and gives the Q3 period as
        // text.
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(ORG);
        request.setTaxationsys(USA);
        request.setModelId(1L);
        request.setTemplateType("USA_CIT");
        request.setSkssqq("2024-07-01");
        request.setSkssqz("2024-09-30");
        request.getExtendParams().put("draftpurpose", "nssb");
        // bizParams is computed first so that its USA_CIT_TAX_AREA_LIST is already in the extend
        // params when getSbRuleEngineParamDto reads the request. The same engineParam then goes to
        // getSbFetchConfigParams.
        Map<String, String> bizParams = GtcpFetchDataBussiness.getBizParams("USA_CIT", ORG, USA, CIT, date("2024-07-01"), "nssb");
        request.getExtendParams().put("USA_CIT_TAX_AREA_LIST", bizParams.get("USA_CIT_TAX_AREA_LIST"));
        RuleEngineParamDto engineParam = GtcpFetchDataBussiness.getSbRuleEngineParamDto(request, USA, CIT, CALIFORNIA);
        System.out.println("5. biz params: " + bizParams + "\n   fetch config params: "
                + GtcpFetchDataBussiness.getSbFetchConfigParams(request, USA, CIT, CALIFORNIA, engineParam));
        // This uses the seeded California plan's period. provisionPeriod is given 2024-11-15 with
        // the "season" cycle.
        System.out.println("6. provision plan: " + GtcpProvisionPlanBusiness.queryMinProvisionPlan(ORG, USA, CIT, CALIFORNIA,
                date("2024-07-01"), date("2024-09-30")) + ", period before 2024-11-15: "
                + GtcpProvisionPlanBusiness.provisionPeriod(date("2024-11-15"), "season"));
    }

    static void lists() {
        System.out.println("== List plug-ins");
        FormShowParameter shareParam = new FormShowParameter();
        shareParam.setAppId("gtcp");
        UsaShareFactorList shareList = new UsaShareFactorList();
        // Each plug-in gets a RecordingFormView before any event is fired, because later code
        // reaches the form through getView().
        shareList.setView(new RecordingFormView(shareParam));
        shareList.preOpenForm(new PreOpenFormEventArgs(shareParam));
        List<CommonFilterColumn> shareColumns = Arrays.asList(new CommonFilterColumn("org.name"), new CommonFilterColumn("taxareagroup.name"));
        // Arrays.asList is fixed-size, so the args get a resizable copy. The copy holds the same
        // column objects, so items() later shows whatever the plug-in set on them.
        shareList.filterContainerInit(new FilterContainerInitArgs(new ArrayList<>(shareColumns)));
        SetFilterEvent shareFilter = new SetFilterEvent();
        shareList.setFilter(shareFilter);
        // An empty anonymous subclass supplies a column descriptor for skssqq. The row is the
        // first gtcp_usasharefactor row, and get(0) throws if the store holds none.
        PackageDataEvent period = new PackageDataEvent(new AbstractColumnDesc("skssqq") { }, InMemoryStore.rows("gtcp_usasharefactor").get(0));
        shareList.packageData(period);
        System.out.println("8. share factor list: filter items " + items(shareColumns) + ", row filters " + shareFilter.getQFilters()
                + ", period " + period.getFormatValue());
        GtcpDeclareDraftListPlugin draftList = new GtcpDeclareDraftListPlugin();
        draftList.setView(new RecordingFormView(new FormShowParameter()));
        List<CommonFilterColumn> draftColumns = Arrays.asList(new CommonFilterColumn("org.name"), new CommonFilterColumn("taxsystem.name"));
        // As with the share list, a copy goes to the args while draftColumns keeps the same column
        // objects for printing.
        draftList.filterContainerInit(new FilterContainerInitArgs(new ArrayList<>(draftColumns)));
        SetFilterEvent draftFilter = new SetFilterEvent();
        draftList.setFilter(draftFilter);
        draftList.getControlFilters().addFilter("org.id", String.valueOf(ORG));
        // RecordingFormView keeps every form the click shows. get(0) takes the first one, so the
        // click must show a form or the next line throws.
        draftList.billListHyperLinkClick(new HyperLinkClickArgs("gtcp_normal_draft_list", draft.getPkValue()));
        FormShowParameter page = ((RecordingFormView) draftList.getView()).getShownForms().get(0);
        System.out.println("9. draft list: filter items " + items(draftColumns) + ", row filters " + draftFilter.getQFilters()
                + "\n   clicking DRAFT-001 opens " + page.getFormId() + " " + page.getCustomParams());
    }

    /** Each column's field, combo items (value=caption) and default. */
    static List<String> items(List<CommonFilterColumn> columns) {
        // For field f with one combo item of value a and caption A and default a, this gives
        // "f[a=A] default a". The item list is printed through List.toString.
        return columns.stream().map(column -> column.getFieldName() + column.getComboItems().stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.toList()) + " default " + column.getDefaultValue())
                .collect(Collectors.toList());
    }

    static void operations() {
        System.out.println("== Operation plug-ins");
        OperateOption option = new OperateOption();
        // The option variables carry the draft id, template type, date 2024-11-10, target status
        // payrefund and a remark. The operation runs with the key "payrefund" on the seeded draft.
        option.setVariableValue("id", draft.getPkValue().toString());
        option.setVariableValue("templatetype", "USA_CIT");
        option.setVariableValue("payrefunddate", "2024-11-10");
        option.setVariableValue("payrefundstatus", "payrefund");
        option.setVariableValue("remark", "bank transfer");
        System.out.println("17. confirm pay/refund: " + OperationRunner.run(new GtcpDeclarePayRefundConfirmOp(), "payrefund", option, draft).isSuccess());
        // This reads the first refund bill in the store, which the confirm operation above must
        // have created; otherwise get(0) throws.
        DynamicObject bill = InMemoryStore.rows("gtcp_taxpay_refund_bill").get(0);
        System.out.println("    bill " + bill.getString("billno") + " " + bill.getString("payrefstatus") + " " + bill.getBigDecimal("amount")
                + ", payment deadline " + DateUtils.format(bill.getDate("paymentenddate")) + ", draft " + draftStatus());
        // The cancel runs with the key "unpayrefund" and an empty option on that bill. Afterwards
        // the bill status and the draft status are read again from the store.
        System.out.println("20. cancel the bill: " + OperationRunner.run(new GtcpCancelTaxPayRefundUpdateSaveOP(), "unpayrefund",
                new OperateOption(), bill).isSuccess());
        System.out.println("    bill " + InMemoryStore.rows("gtcp_taxpay_refund_bill").get(0).getString("payrefstatus") + ", draft " + draftStatus());
        // The SENT collections hold the messages the senders collected during the operations. Each
        // overseas message is printed by its action and ids.
        System.out.println("    declaration messages: " + MultiDeclareMQSender.SENT);
        OverSeaMQSender.SENT.forEach(message -> System.out.println("    overseas message: " + message.get("action") + " " + message.get("ids")));
    }

    static String draftStatus() {
        // seed() creates exactly one draft with one entry row, so this returns DRAFT-001's
        // payrefundstatus.
        return InMemoryStore.rows("gtcp_normal_draft_list").get(0).getDynamicObjectCollection("entryentity").get(0).getString("payrefundstatus");
    }

    static void fetchData() {
        System.out.println("== Data-fetch plug-ins");
        // This is a German VAT set apart from the USA data: it has its own org, system, category,
        // area, a WP-00009 fetch item, a rule with a 19 tax rate, and one source amount. These
        // rows get no explicit id; their ids are read back with getString("id") and passed as
        // text.
        DynamicObject deOrg = InMemoryStore.insert("bos_org", "name", "DE GmbH");
        DynamicObject deu = InMemoryStore.insert("bd_taxationsys", "number", "DEU");
        DynamicObject vat = InMemoryStore.insert("bd_taxcategory", "number", "DEU-VAT");
        DynamicObject germany = InMemoryStore.insert("bd_taxareagroup", "number", "DE");
        DynamicObject item = InMemoryStore.insert("gtcp_fetchitem", "name", "Domestic sales", "taxationsys", deu, "taxcategory", vat,
                "taxareagroup", germany, "biztype", InMemoryStore.insert("gtcp_biztype", "number", "WP-00009"));
        DynamicObject rule = InMemoryStore.insert("gtcp_accessconfig", "org", deOrg, "taxationsys", deu, "taxcategory", vat,
                "taxareagroup", germany, "accessproject", item, "rulepurpose", "nssb", "fetchentryentity", "entryentity",
                "taxrate", InMemoryStore.insert("bd_taxrate", "taxrate", new BigDecimal("19")));
        InMemoryStore.insert("gtcp_sourcedata", "org", deOrg, "rule", rule, "bizdate", date("2024-02-10"), "amount", new BigDecimal("1000.00"));
        Map<String, Object> extend = new HashMap<>();
        extend.put("templateId", 77L);
        extend.put("taxationsys", deu.getString("id"));
        extend.put("taxcategory", vat.getString("id"));
        extend.put("taxareagroup", germany.getString("id"));
        extend.put("draftpurpose", "nssb");
        // The period is Q1 2024. The 2024-02-10 source row falls inside it, so summing as
        // GtcpDraftCalculateBusiness does would give 1000.00.
        BussinessParamsVo params = new BussinessParamsVo(deOrg.getString("id"), date("2024-01-01"), date("2024-03-31"), extend);
        for (DynamicRowModel model : new GeneralVatDynamicRowListFetchPlugin().globalDynrowQuery(params)) {
            // Dynamic rows with an empty row list are skipped, so only rows that got data are
            // printed.
            if (!model.getRowList().isEmpty()) {
                System.out.println("10. VAT dynamic row " + model.getDynRowNo() + ": " + model.getRowList());
            }
        }
    }

    static Map<String, Object> calendarParam() {
        // The keys are the ones the calendar query reads, with the same org, system, category and
        // California area as the seeded calendar row.
        Map<String, Object> param = new HashMap<>();
        param.put("key_orgId", ORG);
        param.put("taxationsys", USA);
        param.put("taxcategory", CIT);
        param.put("taxareagroup", CALIFORNIA);
        return param;
    }

    /** Adds an entry row with the given name/value pairs to the row's entry and returns it. */
    static DynamicObject entry(DynamicObject row, String entry, Object... keyValues) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
        // The entry name also serves as the entity name of the new row. The row is returned so
        // that nested entries can be added under it.
        DynamicObject entryRow = InMemoryStore.newRow(entry, keyValues);
        rows.add(entryRow);
        return entryRow;
    }

    static Date date(String text) {
        // Every date in this file is written as yyyy-MM-dd text and parsed here.
        return DateUtils.stringToDate(text);
    }
}
