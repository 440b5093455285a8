/*
 * Customizes a declaration report list whose org and taxation-system filters only offer tax orgs
 * the current user may see, with the mainland taxation system left out. queryBastaxTaxOrg is the
 * shared source of permitted org ids for both filter hooks. Other hooks add a draft purpose filter
 * and pass the chosen org to the declare page. The checkjtd, newjtd and deletejtd operations open
 * a list or show a result dialog. Exported Excel files can have one column rewritten as a date
 * range. Subclasses turn on the draft purpose filter and the custom export by overriding
 * getDraftPurpose and getListNameOfBillnoAndTime, which both return null here.
 */
package kd.taxc.gtcp.formplugin.basedeclare;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbstractGtcpNormalDeclareReportMultiListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    /**
     * Key for the org filter field, used as the F7 field name, as the control filter key read in
     * showDeclarePage and as the customParams key passed on to the declare page.
     */
    private final static String ORG_ID = "org.id";
    private static Log LOGGER = LogFactory.getLog(AbstractGtcpNormalDeclareReportMultiListPlugin.class);

    /**
     * When the org F7 opens, its choices are narrowed to the ids from queryBastaxTaxOrg, so the
     * picker and the org.name combo offer the same set of orgs.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if (ORG_ID.equalsIgnoreCase(args.getFieldName())) {
            List<Long> taxpayers = queryBastaxTaxOrg(getView());
            QFilter orgFilter = new QFilter("id", "in", taxpayers);
            args.getQfilters().add(orgFilter);
        }
    }

    /**
     * Fills combo items for the common filter columns. For org.name the default is the current org
     * if it is permitted, otherwise the first permitted id, and none if the list is empty.
     * Example: permitted ids [101, 205] with current org 205 gives default "205"; with current org
     * 300 it gives "101".
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                List<Long> idList = queryBastaxTaxOrg(getView());
                long orgId = RequestContext.get().getOrgId();
                QFilter authFilter = new QFilter("id", "in", idList);
                // The value is org.id rather than the tax org's own id, so a chosen combo value is
                // an org id that showDeclarePage can parse as a Long.
                DynamicObjectCollection orgCol = QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.name as name", new QFilter[]{authFilter});
                List<ComboItem> comboItems = orgCol.stream().map(dyo -> {
                    ComboItem item = new ComboItem();
                    item.setValue(dyo.getString("id"));
                    item.setCaption(new LocaleString(dyo.getString("name")));
                    return item;
                }).collect(Collectors.toList());

                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                typeColumn.setComboItems(comboItems);
                if (idList.contains(orgId)) {
                    typeColumn.setDefaultValue(String.valueOf(orgId));
                } else if (CollectionUtils.isNotEmpty(idList)) {
                    typeColumn.setDefaultValue(String.valueOf(idList.get(0)));
                }
            } else if ("taxsystem.name".equalsIgnoreCase(column.getFieldName())) {
                // The combo is only replaced when a result exists and reports success; otherwise
                // the column keeps the items it already had.
                TaxResult<List<DynamicObject>> result = TaxAtionsysDataServiceHelper.queryTaxAtionsysByIds(null);
                if (result != null && result.isSuccess()) {
                    List<DynamicObject> list = result.getData();
                    // Rows are dropped by comparing their primary key with the mainland system id,
                    // the same exclusion queryBastaxTaxOrg applies to tax org entries.
                    List<ComboItem> comboItems = list.stream().filter(row -> !TaxationSysEnum.CHAIN_MAINLAND.getId().equals(row.getPkValue())).map(dyo -> {
                        ComboItem item = new ComboItem();
                        item.setValue(dyo.getString("id"));
                        item.setCaption(new LocaleString(dyo.getString("name")));
                        return item;
                    }).collect(Collectors.toList());

                    CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                    typeColumn.setComboItems(comboItems);
                }
            }
        }
    }

    /**
     * Returns the distinct org ids of tax orgs the view's user may see, leaving out rows whose
     * entry taxation system is the mainland one.
     */
    public static List<Long> queryBastaxTaxOrg(IFormView view) {
        // The id filter is added only when a permission result exists, it lacks all-org
        // permission, and it lists at least one org. In any other case, including all-org
        // permission, only the mainland exclusion limits the query.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        QFilter entryEntityFilter = new QFilter("entryentity.entry_taxationsys", "!=", TaxationSysEnum.CHAIN_MAINLAND.getId());
        DynamicObjectCollection taxOrgs;
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            QFilter authFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.name as name,entryentity.entry_taxationsys as taxationsys", new QFilter[]{authFilter, entryEntityFilter});
        } else {
            taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.name as name,entryentity.entry_taxationsys as taxationsys", new QFilter[]{entryEntityFilter});
        }
        // The entry field is selected, so an org with several taxation-system entries comes back
        // as several rows; distinct collapses them and keeps first-seen order. Example: org 101
        // with two non-mainland entries yields rows 101, 101 and returns [101].
        return taxOrgs.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * taxtype and taxareagroup fall back to 0 when the row has none, but taxsystem is read without
     * a check, so the row must carry one. The same tax type id is stored under both taxtype and
     * taxcategory.
     */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        Long taxTypeId = object.get("taxtype") == null ? 0L : ((DynamicObject) object.get("taxtype")).getLong("id");
        Long taxareagroupId = object.get("taxareagroup") == null ? 0L : ((DynamicObject) object.get("taxareagroup")).getLong("id");
        customParams.put("papers_status", object.get("billstatus"));
        customParams.put("taxationsys", ((DynamicObject) object.get("taxsystem")).getLong("id"));
        customParams.put("taxtype", taxTypeId);
        customParams.put("taxcategory", taxTypeId);
        customParams.put("taxareagroup", taxareagroupId);
        customParams.put("draftPurpose", getDraftPurpose());
        customParams.put("remarks", object.getString("remarks"));
    }

    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * The first entry is the template type that afterDoOperation passes to the result dialog
     * whenever it has no loaded record to take a template type from.
     */
    protected List<String> getTemplateTypeList() {
        return Arrays.asList("Overseas_VAT", "Overseas_CIT", "USA_CIT");
    }

    @Override
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        // The org goes into the page parameters only when exactly one org value is chosen in the
        // filter. A value that does not parse as a number is ignored, and the page opens without
        // it. Example: ["101"] adds org.id = 101L; ["101", "205"] adds nothing.
        List<Object> orgValues = this.getControlFilters().getFilter(ORG_ID);
        try {
            if (CollectionUtils.isNotEmpty(orgValues) && orgValues.size() == 1) {
                customParams.put(ORG_ID, Long.parseLong(orgValues.get(0).toString()));
            }
        } catch (NumberFormatException ignored) {
        }
        super.showDeclarePage(type, customParams, declarestatus, object);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters are built first, then the draft purpose equality is appended, but
        // only when a subclass returns a non-empty value.
        super.setFilter(e);
        String draftPurpose = getDraftPurpose();
        if (!ObjectUtils.isEmpty(draftPurpose)) {
            e.getQFilters().add(new QFilter("draftpurpose", "=", draftPurpose));
        }
    }

    /**
     * 草稿用途需要被重写
     */
    public String getDraftPurpose() {
        // Returning null leaves the list unfiltered by draft purpose and sends a null draftPurpose
        // in setExtendCustomParams.
        return null;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // checkjtd opens the list for a single record, so selecting more than one row cancels it
        // with a tip; zero or one selected row lets it continue.
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (args.getSource() instanceof Donothing && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey())
                && org.apache.commons.lang3.ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "AbstractGtcpNormalDeclareReportMultiListPlugin_0", "taxc-gtcp",
                    new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            // For checkjtd the first successful primary key is loaded and its list is opened, then
            // a success dialog names the first bill number. If no pk succeeded, a failure dialog
            // is logged under the first template type and the event's entity id. In both cases the
            // dialog is shown only when the result holds at least one bill number.
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            Map<Object, String> billNosMap = evt.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            List<String> resultbillNos = new ArrayList<>(billNos);
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            String operateName = ResManager.loadKDString("查看计提单", "AbstractGtcpNormalDeclareReportMultiListPlugin_1", "taxc-gtcp",
                    new Object[0]);
            if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(ids)) {
                // Only the listed properties are loaded; the reads below use org.id, taxsystem.id,
                // taxtype.number, templatetype.number and billno from this object.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId, "billno,org.id ,taxsystem.id,templatetype,taxtype");
                openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("taxtype.number"),dynamicObject.getString("billno"));
                String templatetype = dynamicObject.getString("templatetype.number");
                // The entity name is taken from the loaded record's type, so the dialog is logged
                // against the entity the record actually belongs to.
                String billEntity = dynamicObject.getDataEntityType().getName();
                if (resultbillNos.size() > 0) {
                    String operateDescription = String.format(ResManager.loadKDString("编号:%s查看计提单成功。",
                            "AbstractGtcpNormalDeclareReportMultiListPlugin_2", "taxc-gtcp",
                            new Object[0]), resultbillNos.get(0));

                    OperatorDialogUtils.operateDialog(templatetype, billEntity, operateName, operateDescription);
                }
            } else {
                if (resultbillNos.size() > 0) {
                    String operateDescription = String.format(ResManager.loadKDString("编号:%s查看计提单失败。",
                            "AbstractGtcpNormalDeclareReportMultiListPlugin_3", "taxc-gtcp", new Object[0]),
                            resultbillNos.get(0));

                    OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0), entityId, operateName,
                            operateDescription);
                }
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, "newjtd")) {
            // For newjtd, bill numbers are split into success and failure strings, and the failure
            // part is placed before the success part in the dialog text.
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            OperationResult operationResult = evt.getOperationResult();
            StringBuilder successMessage = new StringBuilder();
            StringBuilder failMessage = new StringBuilder();
            getLogResultMessage(operationResult, successMessage, failMessage);
            String operateName = ResManager.loadKDString("生成计提单", "AbstractGtcpNormalDeclareReportMultiListPlugin_4", "taxc-gtcp",
                    new Object[0]);
            StringBuilder resultMessage = new StringBuilder();
            if (failMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编号：%s生成计提单失败。",
                        "AbstractGtcpNormalDeclareReportMultiListPlugin_5", "taxc-gtcp",
                        new Object[0]),
                        failMessage));
            }
            if (successMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编号: %s生成计提单成功。",
                        "AbstractGtcpNormalDeclareReportMultiListPlugin_6", "taxc-gtcp",
                        new Object[0]),
                        successMessage));
            }
            // The toast appears only when every bill succeeded. Example: 3 bills with 2 successes
            // shows no toast, but the dialog still lists both groups.
            if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "AbstractGtcpNormalDeclareReportMultiListPlugin_7",
                        "taxc-gtcp", new Object[0]));
            }
            OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0), entityId, operateName,
                    resultMessage.toString());
            // Refresh after the dialog so the list shows the rows as they are after the operation.
            getView().invokeOperation("refresh");
        } else if (StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            // Same flow as newjtd: split bill numbers, failure text before success text, a toast
            // only when all succeeded, then a dialog and a list refresh.
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ResManager.loadKDString("删除计提单", "AbstractGtcpNormalDeclareReportMultiListPlugin_8", "taxc-gtcp",
                    new Object[0]);
            OperationResult operationResult = evt.getOperationResult();
            StringBuilder successMessage = new StringBuilder();
            StringBuilder failMessage = new StringBuilder();
            getLogResultMessage(operationResult, successMessage, failMessage);
            StringBuilder resultMessage = new StringBuilder();
            if (failMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编号：%s删除计提单失败。",
                        "AbstractGtcpNormalDeclareReportMultiListPlugin_9", "taxc-gtcp",
                        new Object[0]),
                        failMessage));
            }
            if (successMessage.length() > 0) {
                resultMessage.append(String.format(ResManager.loadKDString("编号: %s删除计提单成功。",
                        "AbstractGtcpNormalDeclareReportMultiListPlugin_10", "taxc-gtcp",
                        new Object[0]),
                        successMessage));
            }
            if (StringUtil.equalsIgnoreCase(operateKey, "deletejtd") && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功。", "AbstractGtcpNormalDeclareReportMultiListPlugin_11",
                        "taxc-gtcp", new Object[0]));

            }
            OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0), entityId, operateName,
                    resultMessage.toString());
            getView().invokeOperation("refresh");
        }

    }

    /**
     * 获取导出字段的名称
     */
    public ImmutablePair<String, String> getListNameOfBillnoAndTime() {
        // Returning null makes afterExportFile defer entirely to the parent export.
        return null;
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        ImmutablePair<String, String> listNameOfBillnoAndTime = getListNameOfBillnoAndTime();
        // 没有定义字段名则走父类的导出
        if (listNameOfBillnoAndTime == null) {
            super.afterExportFile(e);
            return;
        }
        File file = e.getFile();
        String billnoStr = listNameOfBillnoAndTime.left;
        String skssqqStr = listNameOfBillnoAndTime.right;
        if (file != null) {
            List<String> billnoList = new ArrayList<>(8);
            // Each index counts the header cells that come before the matching one, so it is the
            // zero-based column position of that header.
            int billnoIndex = 0, skssqqIndex = 0;
            try (FileInputStream fis = new FileInputStream(file); Workbook wb = new XSSFWorkbook(fis)) {
                Sheet sheet = wb.getSheetAt(0);
                int lastRowNum = sheet.getLastRowNum();
                Row firstRow = sheet.getRow(0);
                for (Cell cell : firstRow) {
                    String cellValue = cell.getStringCellValue();
                    if (billnoStr.equalsIgnoreCase(cellValue)) {
                        break;
                    }
                    billnoIndex++;
                }
                for (Cell cell : firstRow) {
                    String cellValue = cell.getStringCellValue();
                    if (skssqqStr.equalsIgnoreCase(cellValue)) {
                        break;
                    }
                    skssqqIndex++;
                }
                // getLastRowNum is zero-based and row 0 holds the headers, so data rows run from 1
                // through lastRowNum inclusive.
                for (int i = 1; i < lastRowNum + 1; i++) {
                    String billno = sheet.getRow(i).getCell(billnoIndex).getStringCellValue();
                    billnoList.add(billno);
                }

                // All bill numbers are fetched in one query rather than one query per row.
                DynamicObjectCollection dyoList = QueryServiceHelper.query("tpo_declare_main_tsd",
                        "billno,skssqq,skssqz", new QFilter("billno", "in", billnoList).toArray());

                // Records are grouped by bill number so the rewrite loop can tell whether a bill
                // matched no record, one record, or several.
                Map<String, List<DynamicObject>> listMap = dyoList.stream().collect(Collectors.groupingBy(m -> m.getString("billno")));
                for (int i = 1; i < lastRowNum + 1; i++) {
                    Row row = sheet.getRow(i);
                    String billno = row.getCell(billnoIndex).getStringCellValue();
                    List<DynamicObject> objects = listMap.getOrDefault(billno, new ArrayList<>(8));
                    // A cell is rewritten only when exactly one record matches; zero or several
                    // matches leave the exported value as it was.
                    if (objects.size() == 1) {
                        DynamicObject data = objects.get(0);
                        // Dates use the current user's own date format, so the rewritten text
                        // matches how that user sees dates elsewhere.
                        String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
                        String skssqq = DateUtils.format(data.getDate("skssqq"), dataFormat);
                        String skssqz = DateUtils.format(data.getDate("skssqz"), dataFormat);
                        // Result is the formatted start and end joined by a tilde, in the form
                        // start~end.
                        String newCellValue = skssqq + "~" + skssqz;
                        // createCell at an existing index replaces that cell, so the old exported
                        // value in the period column is overwritten.
                        Cell cell = row.createCell(skssqqIndex);
                        cell.setCellValue(newCellValue);
                    }
                }
                // Writes over the exported file in place, so the file delivered to the user holds
                // the rewritten column.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            } catch (Throwable ex) {
                // On any throwable, including errors, the stack trace is logged and the parent
                // export handler runs instead.
                LOGGER.error("导出出现异常:" + StringUtil.getStackTraceMessage(ex));
                super.afterExportFile(e);
            }
        }
    }

    /**
     * Builds two space-separated bill number lists from the operation result. Each bill map key is
     * turned into a Long through toString so it can match the success pk list. Example: billNos
     * {1: "A", 2: "B"} with success ids [1L] gives success "A" and failure "B". Both builders are
     * appended to, so callers pass empty ones.
     */
    private void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage,
                                     StringBuilder failMessage) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String> billNos = operationResult.getBillNos();
        Set<Map.Entry<Object, String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object, String>> entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Object, String> entry = entryIterator.next();
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))) {
                if (successMessage.length() > 0) {
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            } else {
                if (failMessage.length() > 0) {
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }

    /**
     * Opens the itp_proviston_taxes list in a new main tab. The custom params carry the draft bill
     * number, org id and taxation system, with isFromDraft as the string "true".
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String taxtype, String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }
}
