/*
 * Adapts the generic dynamic-row rule fetch for US CIT so that rows are built per tax area group.
 * globalDynrowQuery must run first: it stores the selected area group plus any drill-down areas
 * under usaTaxAreaGroupRange in the extend params, then hands off to the parent flow.
 * getFetchItems, getRuleEngineParamDto and the area enum lookup read that list back, treating a
 * missing list as empty. From it the plugin derives the dynamic-row-to-business-type map, loads
 * matching fetch items and narrows rule-engine filters to those areas. Each dynamic row then gets
 * one map per fetch item of its area group, holding a serial number, the item id and the fetched
 * amount.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.bd.taxcategory.TaxCategoryDataServiceHelper;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.gtcp.business.fetchitem.FetchItemBusiness;
import kd.taxc.gtcp.business.tctb.TaxPeriodBusiness;
import kd.taxc.gtcp.common.constant.GtcpConstant;
import kd.taxc.gtcp.common.enums.UsaDynRowEnum;
import kd.taxc.gtcp.common.enums.UsaTaxAreaGroupColumnEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 美国- cit通用动态行规则取数适配插件
 */
@GlobalDynamicRowPluginFlag
public class USADynamicRowListFetchPlugin extends AbstractGeneralDynamicRowListFetchPlugin {

    private final static Log logger = LogFactory.getLog(USADynamicRowListFetchPlugin.class);

    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        //获取多级下钻下的州的集合
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // taxareagroup is required; it goes through toString before parsing, so it may be stored
        // as a number or a numeric string, but a missing key throws a NullPointerException.
        Long taxAreaGroupId = Long.parseLong(extendParams.get("taxareagroup").toString());
        // The selected area group is always the first entry, ahead of any drill-down areas.
        List<Long> areaList = new ArrayList<>(12);
        areaList.add(taxAreaGroupId);

        // The drill-down list is optional; an absent key or an empty string leaves only the
        // selected area in the range.
        if (MapUtils.isNotEmpty(bussinessParamsVo.getExtendParams()) && bussinessParamsVo.getExtendParams().get("USA_CIT_TAX_AREA_LIST") != null) {
            //美国CIT使用字段暂存多级下钻选中的地区
            String areaJsonStr = (String) bussinessParamsVo.getExtendParams().get("USA_CIT_TAX_AREA_LIST");
            if (StringUtils.isNotEmpty(areaJsonStr)) {
                // The JSON array is appended after the selected area without removing duplicates,
                // so a repeated id later yields the same column enum twice.
                List<Long> listFromJsonStr = SerializationUtils.fromJsonString(areaJsonStr, List.class);
                areaList.addAll(listFromJsonStr);
            }
        }
        // Stored before delegating because the overridden hooks called during the parent flow read
        // usaTaxAreaGroupRange back from the same map.
        bussinessParamsVo.getExtendParams().put("usaTaxAreaGroupRange", areaList);

        return super.globalDynrowQuery(bussinessParamsVo);
    }

    @Override
    protected Map<String, String> getDynRowBizTypeMap() {
        // 不需要该实现
        return null;
    }

    @Override
    protected void buildFetchDynRowList(BussinessParamsVo bussinessParamsVo, Map<String, List<Map<String, Object>>> result, Map<String, String> dynRowBizTypeMap, DynamicObjectCollection fetchItems, RuleFetchMainDto ruleFetchMainDto) {
        //遍历动态行
        for (Map.Entry<String, String> entry : dynRowBizTypeMap.entrySet()) {
            String dynRowNo = entry.getKey();
            //根据动态行标识获取cell上下文信息
            UsaTaxAreaGroupColumnEnum columnEnum = UsaTaxAreaGroupColumnEnum.getEnumByDynRow(dynRowNo);
            //获取该动态行标识对应取数项目列表
            List<DynamicObject> fetchItemsByBizType = fetchItems.stream().filter(m -> StringUtil.equalsIgnoreCase(dynRowBizTypeMap.get(dynRowNo), m.getString("biztype.number")))
                    .filter(n -> StringUtil.equalsIgnoreCase(columnEnum.getTaxAreaGroupId(), (n.getString("taxareagroup.id"))
                    )).collect(Collectors.toList());

            // An empty list is stored rather than skipping the key, so every key of
            // dynRowBizTypeMap ends up in result.
            if (CollectionUtils.isEmpty(fetchItemsByBizType)) {
                result.put(dynRowNo, new ArrayList<Map<String, Object>>());
                logger.info("获取{}动态行标识所有相关取数项目条数：{}", dynRowNo, 0);
                continue;
            }
            // Built from the full fetchItems collection, not the filtered list, and recomputed for
            // each row that has items.
            Map<String, Map<String, Object>> extendResultMap = getExtendResultMap(bussinessParamsVo, fetchItems);
            List<Map<String, Object>> mapList = getDynListMapByDynRowNo(bussinessParamsVo, dynRowNo, fetchItemsByBizType, ruleFetchMainDto, extendResultMap);
            result.put(dynRowNo, mapList);
        }
    }

    @Override
    protected DynamicObjectCollection getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
        Collection<String> values = dynRowBizTypeMap.values();
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        // taxationsys and taxcategory are required in the extend params; a missing key throws
        // before the query runs.
        Long taxSystemId = Long.parseLong(extendParams.get("taxationsys").toString());
        Long taxcategoryId = Long.parseLong(extendParams.get("taxcategory").toString());

        // Without a stored range an empty list is passed, so the query gets no area groups to
        // match.
        List<Long> taxAreaGroupIdList = null == bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange") ? new ArrayList<>() : (List<Long>) bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange");

        // Narrows items by organization, taxation system, tax category, the area group range and
        // the business types taken from the map values.
        DynamicObjectCollection fetchItems = FetchItemBusiness.getFetchItems(orgId, taxSystemId, taxcategoryId, taxAreaGroupIdList, values);
        logger.info("获取所有相关取数项目条数：{}", CollectionUtils.isEmpty(fetchItems) ? 0 : fetchItems.size());
        return fetchItems;
    }

    /**
     * 根据条件获取当前组织下要获取的动态行标识以及业务类型映射集合
     *
     * @param bussinessParamsVo 业务参数
     * @return Map对象  key：动态行标识，value：取数项目业务类型
     */
    @Override
    protected Map<String, String> getDynRowBizTypeMapByCondition(BussinessParamsVo bussinessParamsVo) {
        // Keys are dynamic row identifiers and values are business type numbers, as consumed by
        // buildFetchDynRowList.
        Map<String, String> dynRowBizTypeMap = new HashMap<>(8);
        List<UsaTaxAreaGroupColumnEnum> list = getTaxAreaGroupColumnEnumList(bussinessParamsVo);
        // Areas are visited in range order; if two area enums list the same dynamic row, the later
        // put overwrites the business type.
        list.stream().forEach(row -> {
            row.getUsaDynRowEnumList().stream().forEach(dynRow -> {
                dynRowBizTypeMap.put(dynRow.getDynRow(), dynRow.getBizType());
            });
        });
        return dynRowBizTypeMap;
    }

    @Override
    public List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto, Map<String, Map<String, Object>> extenResultMap) {

        List<Map<String, Object>> mapList = new ArrayList<>(16);
        // Maps an area group id to the list of fetch item ids (as strings) in that area; values
        // are typed Object, so they are cast back to List when read.
        Map<String, Object> taxAreaGroupProjectIdsMap = new HashMap<>(8);
        if (!ObjectUtils.isEmpty(fetchItemsByBizType)) {
            logger.info("usacit-getDynListMapByDynRowNo-获取到的取数项目业务类别集合:" + fetchItemsByBizType.toString());
            //获取不同组织州取数实体 取数结果值 item  amount
            fetchItemsByBizType.stream().forEach(dynamicObject -> {
                //获取取数项目
                String accessProjectId = dynamicObject.getString("id");
                //获取取数项目所在州 id
                String taxAreaGroupId = dynamicObject.getString("taxareagroup.id");
                // 根据州 分组 存放取数项目
                List<String> list = new ArrayList<>();
                // The first item of an area creates its list; later items of the same area append
                // to the stored one.
                if (taxAreaGroupProjectIdsMap.containsKey(taxAreaGroupId)) {
                    list = (List<String>) taxAreaGroupProjectIdsMap.get(taxAreaGroupId);
                }
                list.add(accessProjectId);
                taxAreaGroupProjectIdsMap.put(taxAreaGroupId, list);
            });

        }

        // 取数结果 map存储
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        // Amounts are keyed by rule item and later looked up with the fetch item id string, so a
        // match needs the rule item to equal that id.
        Map<String, String> amountResultMap = new HashMap<>(8);
        ruleFetchCellSummaryList.stream().forEach(cell -> {
            // Only cells whose fetch entry entity equals "entryentity" (case-insensitive) are
            // used; if two cells share a rule item, the last one wins.
            if (StringUtil.isNotBlank(cell.getFetchEntryentity())) {
                if (StringUtil.equalsIgnoreCase("entryentity", cell.getFetchEntryentity())) {
                    amountResultMap.put(cell.getRuleItem(), getAmount(cell));
                }
            }
        });
        logger.info("usacit-getDynListMapByDynRowNo-税收辖区对应的所有取数项目:" + taxAreaGroupProjectIdsMap.toString());
        // 根据取数结果组装要的对象（增加序号：1.1.1.1  取数项目 取数值）内含多个对象
        for (Map.Entry<String, Object> entry : taxAreaGroupProjectIdsMap.entrySet()) {
            // 各个州分别组装 取数结果

            //根据州 id 获取各个区域枚举信息
            String taxAreaGroup = entry.getKey();
            //获取州相关取数项目集合
            //根据州区域 过滤 取数项目
            if (entry.getValue() instanceof List) {
                // Area groups come out in HashMap iteration order, while items within a group keep
                // the order of fetchItemsByBizType.
                List<String> fetchItemList = (List<String>) entry.getValue();
                //每个州内 按取数项目顺序  排列
                Map<String, Integer> startSequenceMap = new HashMap<>();
                // Walks all items of the row rather than just this group's list, then skips the
                // ones that do not belong to the group.
                for (DynamicObject fetchItem : fetchItemsByBizType) {
                    Long xmId = fetchItem.getLong("id");
                    String xmIdString = String.valueOf(xmId);
                    // An item is kept if its id is in the group's list or its area equals the
                    // group; since the list was built from the same area field, this selects the
                    // group's own items.
                    if (!fetchItemList.contains(xmIdString) && !StringUtil.equalsIgnoreCase(taxAreaGroup, fetchItem.getString("taxareagroup.id"))) {
                        continue;
                    }

                    // A group without a column enum, or a row key without a row enum, contributes
                    // no maps; both lookups repeat for each item although they do not change
                    // within the group.
                    UsaTaxAreaGroupColumnEnum usaTaxAreaGroupColumnEnum = UsaTaxAreaGroupColumnEnum.getEnumByTaxAreaGroupId(taxAreaGroup);
                    if (null == usaTaxAreaGroupColumnEnum) {
                        continue;
                    }

                    UsaDynRowEnum usaDynRowEnum = UsaDynRowEnum.getEnumByDynRow(dynRowNo);
                    if (null == usaDynRowEnum) {
                        continue;
                    }
                    //生成排序号
                    if (!startSequenceMap.containsKey(dynRowNo)) {
                        // startSequenceMap is recreated for each area group, so numbering restarts
                        // per group: with a start number of 1, three items get 1, 2 and 3.
                        startSequenceMap.put(dynRowNo, Integer.parseInt(usaDynRowEnum.getStartNumber()));
                    } else {
                        startSequenceMap.put(dynRowNo, startSequenceMap.get(dynRowNo) + 1);
                    }
                    // Keys are the part of dynRowNo before the first "#" plus "#" and a column
                    // name; the serial is the row enum's serial number, a dot and the counter,
                    // e.g. serial "3" with counter 2 gives "3.2".
                    HashMap<String, Object> map = new HashMap<>(8);
                    //获取表单标识（对应实体标识）
                    String prefix = dynRowNo.split("#")[0];
                    //生成固定排序号
                    map.put(prefix + "#" + usaTaxAreaGroupColumnEnum.getSerialNoColumn(), new StringBuilder(usaDynRowEnum.getDynSerialNo()).append(".").append(startSequenceMap.get(dynRowNo).toString()).toString());
                    //设置  取数项目 id
                    map.put(prefix + "#" + usaTaxAreaGroupColumnEnum.getItemColumn(), xmId);
                    //设置取数总额
                    if (amountResultMap.containsKey(xmIdString)) {
                        // Amounts are stored as strings; items with no matching cell get the
                        // string "0.00".
                        map.put(prefix + "#" + usaTaxAreaGroupColumnEnum.getAmountColumn(), amountResultMap.get(xmIdString));
                    } else {
                        //未关联规则或规则未取到值设置0.00
                        map.put(prefix + "#" + usaTaxAreaGroupColumnEnum.getAmountColumn(), "0.00");
                    }
                    // setReportItem receives mapList before this item's map is added to it.
                    setReportItem(xmId, mapList, prefix, usaTaxAreaGroupColumnEnum.getAmountColumn(), ruleFetchMainDto);

                    mapList.add(map);

                }
            }
        }
        // The list holds one map per matched item across all groups, or stays empty when nothing
        // matched.
        logger.info("usacit-getDynListMapByDynRowNo-组装动态行对象结果:" + mapList.toString());
        return mapList;
    }

    @Override
    protected RuleEngineParamDto getRuleEngineParamDto(BussinessParamsVo bussinessParamsVo, Set<Long> ids) {
        // An empty draftpurpose returns null before any other parameter is parsed, so the
        // remaining keys are only required once a purpose is set.
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

        String draftpurpose = (String) extendParams.get("draftpurpose");

        //草稿用途为空直接返回空
        if (ObjectUtils.isEmpty(draftpurpose)) {
            return null;
        }
        // templateId is cast directly to Long and taxationsys to String, unlike taxcategory and
        // taxareagroup, which go through toString; other stored types throw ClassCastException.
        Long templateId = (Long) extendParams.get("templateId");
        Long taxSystemId = Long.parseLong((String) extendParams.get("taxationsys"));
        Long taxcategoryId = Long.parseLong(extendParams.get("taxcategory").toString());
        Long taxareagroupId = Long.parseLong(extendParams.get("taxareagroup").toString());
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        QFilter taxcategoryQfilter = new QFilter("taxcategory", "=", taxcategoryId);

        List<Long> taxAreaGroupIdList = null == bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange") ? new ArrayList<>() : (List<Long>) bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange");
        // Rules are limited to the stored area group range, the same list used for the fetch item
        // query.
        QFilter taxAreaGroupFilter = new QFilter("taxareagroup", "in", taxAreaGroupIdList);

        // 取数条件
        QFilter accessConfigTypeQfilter = new QFilter("rulepurpose", "like", "%" + draftpurpose + "%");
        // Rule purpose matches when it contains draftpurpose as a substring; the sharing-plan
        // filter adds the same conditions on the rule entries plus a restriction to the given
        // fetch item ids.
        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(taxcategoryQfilter).and(taxAreaGroupFilter).and(accessConfigTypeQfilter);
        // 分享规则条件
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(taxcategoryQfilter).and(taxAreaGroupFilter).and(new QFilter("ruleentity.rule.accessproject", "in", ids)).and(new QFilter("ruleentity.rule.rulepurpose", "like", "%" + draftpurpose + "%"));

        // For "sjjt", when the current tax category is among those returned for GtcpConstant.SDS,
        // the start date moves to the first day of startDate's year and the original start is
        // passed as originalSkssqq.
        if (StringUtil.equalsIgnoreCase(draftpurpose, "sjjt")) {
            TaxResult<List<DynamicObject>> result = TaxCategoryDataServiceHelper.queryTaxCategoryByNums(GtcpConstant.SDS);
            // A failed category query, or a category not in the result, falls through to the
            // default parameters below.
            if (result != null && result.isSuccess()) {
                List<Long> taxcategoryIdList = result.getData().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                if (taxcategoryIdList.contains(taxcategoryId)) {
                    //都是取当前得税期
                    return new RuleEngineParamDto(orgId, DateUtils.getFirstDateOfYear(startDate), endDate, taxSystemId, taxcategoryId, taxareagroupId, templateId, draftpurpose, accessWhereFilter, sharingPlanWhereFilter,
                            ImmutableBiMap.of("originalSkssqq", startDate,"usaCitOrgIncludeUsaFt",bussinessParamsVo.getExtendParams().get("usaCitOrgIncludeUsaFt"),"customEvent", getCustomEventForCal(bussinessParamsVo)));
                }
            }
        } else if (StringUtil.equalsIgnoreCase(draftpurpose, "nssb")) {
            // For "nssb" the same category check applies, but the start date comes from
            // TaxPeriodBusiness, computed from organization, system, category and startDate.
            TaxResult<List<DynamicObject>> result = TaxCategoryDataServiceHelper.queryTaxCategoryByNums(GtcpConstant.SDS);
            if (result != null && result.isSuccess()) {
                List<Long> taxcategoryIdList = result.getData().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                if (taxcategoryIdList.contains(taxcategoryId)) {
                    //都是取当前得税期
                    return new RuleEngineParamDto(orgId, TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(orgId, taxSystemId, taxcategoryId, startDate), endDate, taxSystemId, taxcategoryId, taxareagroupId, templateId, draftpurpose, accessWhereFilter, sharingPlanWhereFilter,
                            ImmutableBiMap.of("originalSkssqq", startDate,"usaCitOrgIncludeUsaFt",bussinessParamsVo.getExtendParams().get("usaCitOrgIncludeUsaFt"),"customEvent", getCustomEventForCal(bussinessParamsVo)));
                }
            }
        }
        // The default keeps the request dates and omits originalSkssqq. ImmutableBiMap.of rejects
        // null and repeated values, so in all three returns usaCitOrgIncludeUsaFt and the custom
        // event must be non-null and distinct.
        return new RuleEngineParamDto(orgId, startDate, endDate, taxSystemId, taxcategoryId, taxareagroupId, templateId, draftpurpose, accessWhereFilter, sharingPlanWhereFilter,
                ImmutableBiMap.of("usaCitOrgIncludeUsaFt",bussinessParamsVo.getExtendParams().get("usaCitOrgIncludeUsaFt"),"customEvent", getCustomEventForCal(bussinessParamsVo)));

    }

    /**
     * 获取当前组织下取数项目涉及的所有州以及区域枚举的映射集合信息
     *
     * @param bussinessParamsVo 业务参数信息
     * @return List集合对象
     */
    private List<UsaTaxAreaGroupColumnEnum> getTaxAreaGroupColumnEnumList(BussinessParamsVo bussinessParamsVo) {
        // Enums follow the order of usaTaxAreaGroupRange, so the selected area group comes first.
        List<UsaTaxAreaGroupColumnEnum> list = new ArrayList<>(8);
        //多级下钻情况下州集合 纳入州枚举集合中
        List<Long> taxAreaGroupIdList = null == bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange") ? new ArrayList<>() : (List<Long>) bussinessParamsVo.getExtendParams().get("usaTaxAreaGroupRange");
        for (Long taxAreaGroupId : taxAreaGroupIdList) {
            UsaTaxAreaGroupColumnEnum usaTaxAreaGroupColumnEnum = UsaTaxAreaGroupColumnEnum.getEnumByTaxAreaGroupId(String.valueOf(taxAreaGroupId));
            // Area ids without a column enum are dropped; duplicate ids in the range are kept as
            // duplicate enums.
            if (null == usaTaxAreaGroupColumnEnum) {
                continue;
            }
            list.add(usaTaxAreaGroupColumnEnum);
        }
        return list;
    }
}
