/*
 * Restricts a list to the tax organizations and tax area groups that UsaShareFactorBusiness
 * returns, and formats its tax period column. preOpenForm runs the two queries and stores each
 * id-to-name map as a custom parameter on the form show parameter. filterContainerInit,
 * filterContainerBeforeF7Select and setFilter read the maps back under the same keys, so
 * preOpenForm must run before them. The maps fill the common filter dropdowns, limit F7 choices to
 * their ids, and add "in" conditions on org and taxareagroup to the list query.
 */
package kd.taxc.gtcp.formplugin.sharefactor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.gtcp.business.sharefactor.UsaShareFactorBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class UsaShareFactorList extends AbstractListPlugin {

    /**
     * Keys shared between the writer, preOpenForm, and the readers, the filter callbacks; if one
     * side changes its key, the readers get no map.
     */
    private static final String PARAM_MEETORG = "meetOrg";
    private static final String PARAM_MEETORG_AREA = "meetOrgArea";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Both queries take the same app id, entity number and item string. Each result maps ids,
        // as strings, to display names, and later code parses the keys with Long.valueOf, so they
        // must be numeric.
        Map<String, String> taxOrgAreaMap = UsaShareFactorBusiness.queryOrgTaxAreaGroupMapListUse(e.getFormShowParameter().getAppId(), "gtcp_usasharefactor", "47150e89000000ac");
        e.getFormShowParameter().setCustomParam(PARAM_MEETORG_AREA, taxOrgAreaMap);
        Map<String, String> permOrgMap  = UsaShareFactorBusiness.queryTaxcMainUSAMapListUse(e.getFormShowParameter().getAppId(), "gtcp_usasharefactor", "47150e89000000ac");
        e.getFormShowParameter().setCustomParam(PARAM_MEETORG, permOrgMap);
    }


    /**
     * Only the skssqq column is rewritten: its text becomes the period start and end dates joined
     * by "~", and both dates come from the same row.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("skssqq".equals(columnDesc.getKey())) {
            // The date pattern comes from the current user's setting, so both ends of the range
            // use the user's chosen format.
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String skssqq = DateUtils.format(data.getDate("skssqq"), dataFormat);
            String skssqz = DateUtils.format(data.getDate("skssqz"), dataFormat);
            e.setFormatValue(skssqq+"~"+skssqz);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // Field names are matched by substring, so every common filter whose name contains
            // "org" gets the organization list; this branch is tested first, so a name that also
            // contains "taxareagroup" is treated as an org filter.
            if (filterColumn.getFieldName().contains("org")){
                Map<String, String> permOrgMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam(PARAM_MEETORG);
                List<ComboItem> list = ((CommonFilterColumn) filterColumn).getComboItems();
                // Any existing items are cleared so the dropdown holds only the ids in the map.
                list.clear();
                // Because only an empty value is replaced, defaultOrg ends up as the first key in
                // the map's iteration order.
                String defaultOrg = null;
                for (Map.Entry<String, String> entry : permOrgMap.entrySet()) {
                    if (StringUtil.isEmpty(defaultOrg)) {
                        defaultOrg = entry.getKey();
                    }
                    ComboItem comboItem = new ComboItem();
                    comboItem.setId(entry.getKey());
                    comboItem.setCaption(new LocaleString(entry.getValue()));
                    comboItem.setValue(entry.getKey());
                    list.add(comboItem);
                }
                // The default is the current org if the map contains it, otherwise the first key.
                // For example, with keys "100" and "200": if the current org is 200, "200" is
                // chosen; if it is 300, the first key iterated is chosen. An empty map leaves the
                // default null.
                filterColumn.setDefaultValue(ObjectUtils.isNotEmpty(permOrgMap) && permOrgMap.containsKey(String.valueOf(RequestContext.get().getOrgId())) ? String.valueOf(RequestContext.get().getOrgId()) : defaultOrg);
            }
            // 设置常用过滤条件下拉数据
            else if (filterColumn.getFieldName().contains("taxareagroup")){
                Map<String, String> taxOrgAreaMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam(PARAM_MEETORG_AREA);
                List<ComboItem> list = ((CommonFilterColumn) filterColumn).getComboItems();
                list.clear();
                // The tax area group dropdown is rebuilt the same way, but no default value is
                // set.
                for (Map.Entry<String, String> entry : taxOrgAreaMap.entrySet()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setId(entry.getKey());
                    comboItem.setCaption(new LocaleString(entry.getValue()));
                    comboItem.setValue(entry.getKey());
                    list.add(comboItem);
                }
            }
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().contains("org")){
            Map<String, String> permOrgMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam(PARAM_MEETORG);
            if (ObjectUtils.isNotEmpty(permOrgMap)) {
                // Blank keys are dropped before parsing. The id "in" condition limits F7 to the
                // permitted orgs; when the map is empty no condition is added.
                List<Long> list = permOrgMap.keySet().stream().filter(orgId -> StringUtil.isNotBlank(orgId)).map(row -> Long.valueOf(row)).collect(Collectors.toList());
                QFilter idQ = new QFilter("id", "in", list);
                args.getQfilters().add(idQ);
            }
        }else if (args.getFieldName().contains("taxareagroup")){
            Map<String, String> taxOrgAreaMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam(PARAM_MEETORG_AREA);
            // Unlike the org branch, this branch does not check first whether the map is empty.
            List<Long> list = taxOrgAreaMap.keySet().stream().filter(row -> StringUtil.isNotBlank(row)).map(row -> Long.valueOf(row)).collect(Collectors.toList());
            QFilter idQ = new QFilter("id", "in", list);
            args.getQfilters().add(idQ);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, String> permOrgMap = (Map<String, String>) getView().getFormShowParameter().getCustomParam(PARAM_MEETORG);
        if (ObjectUtils.isNotEmpty(permOrgMap)) {
            // Every list query is restricted to the permitted organizations.
            List<Long> orgIdList = permOrgMap.keySet().stream()
                    .filter(row -> StringUtil.isNotBlank(row))
                    .map(o -> Long.valueOf(o))
                    .collect(Collectors.toList());
            // 用户只能查看其权限范围内的纳税主体数据
            e.getQFilters().add(new QFilter("org", "in", orgIdList));
        } else {
            // With no permitted org the list filters on org = -1, so only a row whose org id is -1
            // could appear.
            e.getQFilters().add(new QFilter("org", "=", -1L));
        }
        Map<String, String> taxOrgAreaMap = (Map<String, String>) getView().getFormShowParameter().getCustomParam(PARAM_MEETORG_AREA);
        if (ObjectUtils.isNotEmpty(taxOrgAreaMap)){
            List<Long> areaList =  taxOrgAreaMap.keySet().stream()
                    .filter(row -> ObjectUtils.isNotEmpty(row))
                    .map(o -> Long.valueOf(o))
                    .collect(Collectors.toList());
            // Both conditions are added to the same filter list, so a row must match a permitted
            // org and a permitted tax area group.
            e.getQFilters().add(new QFilter("taxareagroup", "in", areaList));
        }else {
            e.getQFilters().add(new QFilter("taxareagroup", "=", -1L));
        }
    }


}
