/*
 * Builds the rows of a declaration template's dynamic-row sections from rule-based fetch results.
 * Both entry points, query and globalDynrowQuery, call batchFetchDynRowList. It checks the
 * parameters, gets the row-number-to-business-type map from the subclass, and loads the matching
 * fetch items. It then runs the calculation engine, pads missing items with zero cells, and merges
 * stored data when customEvent asks for a re-fetch. Next it lets the subclass turn items into row
 * maps for each row number, and finally saves the cells. One RuleFetchMainDto is changed in place
 * by these steps, and it is saved last, so cell changes made while building rows, for example
 * through setReportItem, are stored.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.bd.taxcategory.TaxCategoryDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.gtcp.business.fetchitem.FetchItemBusiness;
import kd.taxc.gtcp.business.rule.GtcpDraftDynCalculateBusiness;
import kd.taxc.gtcp.business.rule.GtcpUSACITDraftDynCalculateBusiness;
import kd.taxc.gtcp.business.tctb.TaxPeriodBusiness;
import kd.taxc.gtcp.common.constant.GtcpConstant;

import org.apache.commons.collections.CollectionUtils;

/**
 * 通用取数规则动态行
 */
public abstract class AbstractGeneralDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

	private static final Log logger = LogFactory.getLog(AbstractGeneralDynamicRowListFetchPlugin.class);
	/**
	 * Key in extendParams that holds the template ID. globalDynrowQuery casts its value straight
	 * to Long, while the other readers parse its string form.
	 */
	protected static final String TEMPLATE_ID = "templateId";

	/**
	 * Returns only the rows for the row number stored under extendParams key dynRowNo, and that
	 * key must be present because toString is called on it. A null map (no business-type mapping
	 * or no fetch items) or a missing entry for that number gives an empty list.
	 */
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		logger.info("start AbstractGeneralDynamicRowListFetchPlugin query");
		Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowList(bussinessParamsVo);
		if (fetchItemListMap == null) return new ArrayList<>();
		String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
		return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
	}

	/**
	 * Fetches every dynamic row at once and wraps each row number's list in a model tagged with
	 * the template ID. The template ID must be stored as a Long, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
		logger.info("start AbstractGeneralDynamicRowListFetchPlugin globalDynrowQuery");
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
		Long templateId = (Long) extendParams.get(TEMPLATE_ID);
		Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowList(bussinessParamsVo);
		return buildGlobalDynRow(templateId, fetchItemListMap);
	}

	/**
	 * Makes one model per map entry and turns each field value into text through
	 * ObjectUtils.getStringByType. Models follow HashMap iteration order, not row-number order,
	 * and a null map gives an empty list.
	 */
	private List<DynamicRowModel> buildGlobalDynRow(Long templateId,
													Map<String, List<Map<String, Object>>> fetchItemListMap) {
		List<DynamicRowModel> list = new ArrayList<>(8);
		if (null == fetchItemListMap) {
			return list;
		}
		for (Map.Entry<String, List<Map<String, Object>>> entry : fetchItemListMap.entrySet()) {
			DynamicRowModel dynamicRowModel = new DynamicRowModel();
			dynamicRowModel.setTemplateId(templateId);
			dynamicRowModel.setDynRowNo(entry.getKey());
			List<Map<String, String>> rowList = new ArrayList(8);
			entry.getValue().stream().forEach(row -> {
				// An anonymous HashMap filled in its instance initializer. Inside it, the loop
				// variable entry hides the outer entry and refers to the row's own field.
				rowList.add(new HashMap<String, String>() {
					{
						for (Map.Entry<String, Object> entry : row.entrySet()) {
							put(entry.getKey(), ObjectUtils.getStringByType(entry.getValue()));
						}
					}
				});
			});
			dynamicRowModel.setRowList(rowList);
			list.add(dynamicRowModel);
		}
		return list;
	}

	/*
	 * 通用取数动态行构造
	 */
	private Map<String, List<Map<String, Object>>> batchFetchDynRowList(BussinessParamsVo bussinessParamsVo) {
        // Returned empty when parameters are missing, but null when there is no business-type
        // mapping or no fetch item. Both callers turn null into an empty result.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
		// 0.检查传入参数是否有空值
		logger.info("start AbstractGeneralDynamicRowListFetchPlugin batchFetchDynRowList");
		// Stops before any lookup or save when a required value is absent.
		if (checkBusinessParams(bussinessParamsVo)) {
			return result;
		}
		logger.info("start AbstractGeneralDynamicRowListFetchPlugin bussinessParamsVo");
		// 动态行标识集合以及动态行标识相关的内置项明细标识,按照条件分开获取
		Map<String, String> dynRowBizTypeMap = getDynRowBizTypeMapByCondition(bussinessParamsVo);
		if (null == dynRowBizTypeMap || kd.bos.dataentity.utils.ObjectUtils.isEmpty(dynRowBizTypeMap)) {
			return null;
		}

		// 1.根据税务组织、税种、征收品目、地区 获取所有取数项目逻辑
		// 获取动态行标识关联的所有的内置项
		DynamicObjectCollection fetchItems = getFetchItems(bussinessParamsVo, dynRowBizTypeMap);
		if (null == fetchItems || kd.bos.dataentity.utils.ObjectUtils.isEmpty(fetchItems)) {
			return null;
		}
		logger.info("start AbstractGeneralDynamicRowListFetchPlugin fetchItems" + fetchItems.size());
		// 2.计算取数结果
		RuleFetchMainDto ruleFetchMainDto = calculateRuleAccess(bussinessParamsVo, fetchItems);
		logger.info("得到取数计算结果：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0: ruleFetchMainDto.getRuleFetchCellSummaryList().size());
		// 2.1：处理取数计算结果
		dealWithRuleFetchMainDto(ruleFetchMainDto, fetchItems);

		//2.2: 判断是否重新取数，如果是则合并存量数据
		if (DeclareConstant.REGETDATA_KEY.equals(getCustomEvent(bussinessParamsVo))) {
			// Runs only when customEvent equals the re-fetch key. The new cells are merged with
			// stored data, and the merged DTO replaces the working one for building rows and
			// saving.
			logger.info("动态行重新取数 数据合并开始：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
			ruleFetchMainDto = mergeData(ruleFetchMainDto);
			logger.info("动态行重新取数 数据合并结束：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
		}
		logger.info("处理取数计算结果结束：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());

		// 3. 构造动态行标识与动态行数据对应关系
		buildFetchDynRowList(bussinessParamsVo, result, dynRowBizTypeMap, fetchItems, ruleFetchMainDto);
		logger.info("取数构建动态行：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
		// 4. 保存数据
		if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(ruleFetchMainDto)
				&& !kd.bos.dataentity.utils.ObjectUtils.isEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
			// Saving comes after rows are built, so cell changes made during building are stored.
			// An empty cell list skips the save, and a save failure is only logged, so the rows
			// are still returned.
			callRuleFetchAddDataService(ruleFetchMainDto);
			logger.info("动态行取数结果保存成功");
		}

		return result;
	}

	/*
	 * 检查传入参数是否有空值
	 */
	private boolean checkBusinessParams(BussinessParamsVo bussinessParamsVo) {
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

		// Returns true, meaning the parameters cannot be used, when either date, the org ID, the
		// extension map, or any of its template, taxationsys, taxcategory or taxareagroup entries
		// is missing.
		if (bussinessParamsVo.getStartDate() == null || bussinessParamsVo.getEndDate() == null
				|| EmptyCheckUtils.isEmpty(extendParams) || extendParams.get("templateId") == null ||  //模板ID
				extendParams.get("taxationsys") == null ||  //税务组织征收品目关联的税种id
				extendParams.get("taxcategory") == null ||  //申报表单据上的征收品目id
				extendParams.get("taxareagroup") == null ||  //申报表单据上的地区分组
				bussinessParamsVo.getOrgId() == null  //申报表单据上的申报组织内码
				) {
			return true;
		}
		return false;
	}

	/**
	 * For each row number, keeps the fetch items whose biztype.number matches the mapped business
	 * type, ignoring case. A row number with no match still gets an empty list. Example: map {A→x,
	 * B→y} with items only of biztype x gives A the subclass rows and B an empty list.
	 */
	protected void buildFetchDynRowList(BussinessParamsVo bussinessParamsVo, Map<String, List<Map<String, Object>>> result, Map<String, String> dynRowBizTypeMap, DynamicObjectCollection fetchItems, RuleFetchMainDto ruleFetchMainDto) {
		for (Map.Entry<String, String> entry : dynRowBizTypeMap.entrySet()) {
			String dynRowNo = entry.getKey();
			List<DynamicObject> fetchItemsByBizType = fetchItems.stream().filter(m -> StringUtil.equalsIgnoreCase(dynRowBizTypeMap.get(dynRowNo), m.getString("biztype.number"))).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(fetchItemsByBizType)) {
				result.put(dynRowNo, new ArrayList<>());
                logger.info("获取{}动态行标识所有相关取数项目条数：{}", dynRowNo, 0);
				continue;
			}
			// Built from all fetch items, not just the filtered ones, and run again for each row
			// number. The default hook returns null.
			Map<String, Map<String, Object>> extendResultMap = getExtendResultMap(bussinessParamsVo, fetchItems);

			List<Map<String, Object>> mapList = getDynListMapByDynRowNo(bussinessParamsVo, dynRowNo, fetchItemsByBizType, ruleFetchMainDto, extendResultMap);
			result.put(dynRowNo, mapList);
		}
	}

	/**
	 * Makes sure each fetch item has a cell. Items that already have an entryentity cell keep it.
	 * Every other item that is not excluded gets a zero-amount entryentity cell, with its ID in
	 * both ID slots. Example: items 1, 2 and 3, engine cells for 1 only, exclusion list [3]: a
	 * zero cell is added for 2.
	 */
	protected void dealWithRuleFetchMainDto(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
		List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
		Map<String, String> amountResultMap = new HashMap<>(8);
		ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell -> {
			if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity".equalsIgnoreCase(cell.getFetchEntryentity())) {
				// Keyed by rule item, which is the fetch-item ID as text, so it can be compared
				// with the IDs collected above.
				amountResultMap.put(cell.getRuleItem(), getAmount(cell));
			}
		});
		List<String> entrytityexcludeItems = getEntrytityExcludeItems(fetchItems);
		fetchItemIds.stream().forEach(access -> {
			if (!amountResultMap.containsKey(access) && !entrytityexcludeItems.contains(access)) {
				RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto("gtcp_accessconfig",
						access,
						access,
						null,
						BigDecimal.ZERO,
						BigDecimal.ZERO,
						"entryentity");
				ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
			}
		});
		// Runs after padding, so overrides also see the added zero cells.
		dealWithRuleFetchMainDtoExtend(ruleFetchMainDto, fetchItems);
	}

	protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
	}

	/**
	 * By default nothing is excluded, so every item without an entryentity cell is padded.
	 */
	protected List<String> getEntrytityExcludeItems(DynamicObjectCollection fetchItems) {
		return new ArrayList<>(2);
	}

	/**
	 * By default the parameters are ignored and the subclass's fixed map is used. Override this to
	 * pick the map by condition.
	 */
	protected Map<String, String> getDynRowBizTypeMapByCondition(BussinessParamsVo bussinessParamsVo) {
		return getDynRowBizTypeMap();
	}

	/**
	 * By default no extra data is supplied, so getDynListMapByDynRowNo receives null.
	 */
	protected Map<String, Map<String, Object>> getExtendResultMap(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
		return null;
	}

	/**
	 * Builds the row maps for one row number from the items of its business type and the
	 * calculated cells. The result is stored under that number.
	 */
	public abstract List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo, List<DynamicObject> fetchItems, RuleFetchMainDto ruleFetchMainDto, Map<String, Map<String, Object>> extendResultMap);

	/**
	 * 获取动态行标识以及相应的内置项明细标识
	 *
	 * @return Map<K,V>：K=动态行大项标识--string，V=内置项明细标识--String
	 */
	protected abstract Map<String, String> getDynRowBizTypeMap();

	/**
	 * 获取税务组织+征收品目+地区 所有项目关系+所有项目明细数据
	 *
	 * @param bussinessParamsVo 业务参数
	 * @param dynRowBizTypeMap  动态行标识与明细业务类型映射
	 * @return 所有项目关系 + 所有项目明细数据
	 */
	protected DynamicObjectCollection getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
		// 明细数据业务类型标识集合
		Collection<String> values = dynRowBizTypeMap.values();

		// Each ID is parsed from its string form, so a non-numeric value throws
		// NumberFormatException. Nulls were already rejected by checkBusinessParams.
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
		// 企业税务组织ID
		Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
		Long taxSystemId = Long.parseLong(extendParams.get("taxationsys").toString());//税务组织征收品目关联的税种id
		// 长整型的征收品目ID
		Long taxcategoryId = Long.parseLong(extendParams.get("taxcategory").toString());//申报表单据上的征收品目id
		// 地区分组ID
		Long taxareagroupId = Long.parseLong(extendParams.get("taxareagroup").toString());//申报表单据上的地区分组

		// 根据税务组织+征收品目+地区分组+业务类型 获取项目ID
		DynamicObjectCollection fetchItems = FetchItemBusiness.getFetchItems(orgId, taxSystemId, taxcategoryId, taxareagroupId, values);
		// The items returned here drive both the engine call and the padding, so an empty result
		// ends the fetch early.
		logger.info("获取所有相关取数项目条数：{}", CollectionUtils.isEmpty(fetchItems) ? 0 : fetchItems.size());
		return fetchItems;
	}

	/**
	 * 计算取数项目结果
	 */
	private RuleFetchMainDto calculateRuleAccess(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
		// This empty DTO is returned when there are no items, when no engine parameters can be
		// built, or when the engine throws.
		RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
		if (CollectionUtils.isEmpty(fetchItems)) {
			return ruleFetchMainDto;
		}
		// 所有的项目ID
		Set<Long> ids = fetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
		// 调用计算引擎所需封装参数
		RuleEngineParamDto paramDto = getRuleEngineParamDto(bussinessParamsVo, ids);
		try {

			if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(paramDto)) {
				return ruleFetchMainDto;
			}
			List<RuleFetchMainDto> ruleFetchMainDtoList;
			// One fixed template ID sends the call to the separate calculation service. Any other
			// or missing template ID uses the general one. Only the first DTO in the returned list
			// is used.
			if (null!=paramDto.getTemplateId() && paramDto.getTemplateId().equals(1686895520800370688l)) {
				GtcpUSACITDraftDynCalculateBusiness service = new GtcpUSACITDraftDynCalculateBusiness();
				ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
			} else {
				GtcpDraftDynCalculateBusiness service = new GtcpDraftDynCalculateBusiness();
				ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
			}
			return ruleFetchMainDtoList.get(0);
		} catch (Exception e) {
			// Any error, including the IndexOutOfBoundsException from get(0) on an empty list, is
			// logged, and the empty DTO is returned instead.
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("动态行取数报错:{}", exceptionStackTraceMessage);
		}
		return ruleFetchMainDto;
	}

	/**
	 * 根据当前企业模板以及模板中的表单报文信息，封装调用计算引擎的参数
	 */
	protected RuleEngineParamDto getRuleEngineParamDto(BussinessParamsVo bussinessParamsVo, Set<Long> ids) {
		// Returns null when there is no draftpurpose, and calculateRuleAccess then skips the
		// calculation. Both filters match rulepurpose with a like pattern, so a purpose inside a
		// comma-separated list matches.
		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
		// 取数目的
		String draftpurpose = (String) extendParams.get("draftpurpose");
		if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftpurpose)) {
			return null;
		}

		// 模板ID
		Long templateId = Long.parseLong(extendParams.get("templateId").toString());
		// 税务组织征收品目关联的税种id
		Long taxSystemId = Long.parseLong(extendParams.get("taxationsys").toString());
		// 长整型的征收品目ID
		Long taxcategoryId = Long.parseLong(extendParams.get("taxcategory").toString());
		// 地区分组ID
		Long taxareagroupId = Long.parseLong(extendParams.get("taxareagroup").toString());
		// 企业税务组织ID
		Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
		// 税务申报起始时间
		Date startDate = bussinessParamsVo.getStartDate();
		// 税务申报结束时间
		Date endDate = bussinessParamsVo.getEndDate();

		// 取数项目的征收品目条件
		QFilter taxcategoryQfilter = new QFilter("taxcategory", "=", taxcategoryId);
		// 取数项目的地区条件
		QFilter taxareagroupQfilter = new QFilter("taxareagroup", "=", taxareagroupId);
		// 取数项目的rulepurpose条件
		QFilter accessConfigTypeQfilter = new QFilter("rulepurpose", "like", "%" + draftpurpose + "%");
		// 取数项目的规则公式分配-应用目的，类型like字符串方式：%sjjt,xxx,yyy%
		QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId)
				.and(taxcategoryQfilter)
				.and(taxareagroupQfilter)
				.and(new QFilter("ruleentity.rule.accessproject", "in", ids))
				.and(new QFilter("ruleentity.rule.rulepurpose", "like", "%" + draftpurpose + "%"));
		// 取数项目的所有QFilter集合条件
		QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId).and(taxcategoryQfilter)
				.and(taxareagroupQfilter).and(accessConfigTypeQfilter);
		// For sjjt, categories in GtcpConstant.ZZS_ID keep the given period. Categories among
		// those looked up by GtcpConstant.SDS get the start moved to the first date of the start
		// date's year. For example, a period starting in month 4 is sent from month 1, while
		// originalSkssqq keeps the real start.
		if (StringUtil.equalsIgnoreCase(draftpurpose, "sjjt")) {
			if (GtcpConstant.ZZS_ID.contains(taxcategoryId)) {
				// Guava's ImmutableBiMap.of rejects duplicate keys and duplicate values, so the
				// extra parameters given here must all differ.
				return new RuleEngineParamDto(orgId,
						startDate,
						endDate,
						taxSystemId,
						taxcategoryId,
						taxareagroupId,
						templateId,
						draftpurpose,
						accessWhereFilter,
						sharingPlanWhereFilter,
						ImmutableBiMap.of("originalSkssqq", startDate, "taxcategory", taxcategoryId, "customEvent", getCustomEventForCal(bussinessParamsVo)));
			}
			// A null or failed category lookup, or a category not in the list, falls through to
			// the default parameters at the end.
			TaxResult<List<DynamicObject>> result = TaxCategoryDataServiceHelper.queryTaxCategoryByNums(GtcpConstant.SDS);
			if (result != null && result.isSuccess()) {
				List<Long> taxcategoryIdList = result.getData().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
				if (taxcategoryIdList.contains(taxcategoryId)) {
					//如果是所得税，筛选条件以及起始日期都需要为年度的，此处不按季填报
					return new RuleEngineParamDto(orgId,
							DateUtils.getFirstDateOfYear(startDate),
							endDate,
							taxSystemId,
							taxcategoryId,
							taxareagroupId,
							templateId,
							draftpurpose,
							accessWhereFilter,
							sharingPlanWhereFilter,
							ImmutableBiMap.of("originalSkssqq", startDate, "taxcategory", taxcategoryId, "customEvent", getCustomEventForCal(bussinessParamsVo)));
				}
			}

		} else if (StringUtil.equalsIgnoreCase(draftpurpose, "nssb")) {
			// For nssb, SDS categories get their start from TaxPeriodBusiness, based on the org,
			// tax system, category and start date. Unlike the sjjt maps, this extra map leaves out
			// taxcategory.
			TaxResult<List<DynamicObject>> result = TaxCategoryDataServiceHelper.queryTaxCategoryByNums(GtcpConstant.SDS);
			if (result != null && result.isSuccess()) {
				List<Long> taxcategoryIdList = result.getData().stream().map(row -> row.getLong("id")).collect(Collectors.toList());
				if (taxcategoryIdList.contains(taxcategoryId)) {
					//如果是所得税，起始日期取税期的起始日期
					return new RuleEngineParamDto(orgId,
							TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(orgId, taxSystemId, taxcategoryId, startDate),
							endDate,
							taxSystemId,
							taxcategoryId,
							taxareagroupId,
							templateId,
							draftpurpose,
							accessWhereFilter,
							sharingPlanWhereFilter,
							ImmutableBiMap.of("originalSkssqq", startDate, "customEvent", getCustomEventForCal(bussinessParamsVo)));
				}
			}
		}

		// Used for every other purpose or category: the given period unchanged, with customEvent
		// as the only extra parameter.
		return new RuleEngineParamDto(orgId,
				startDate,
				endDate,
				taxSystemId,
				taxcategoryId,
				taxareagroupId,
				templateId,
				draftpurpose,
				accessWhereFilter,
				sharingPlanWhereFilter,
				ImmutableBiMap.of("customEvent", getCustomEventForCal(bussinessParamsVo)));
	}

	/**
	 * 动态行追溯明细，填充明细的汇总结果项目 + 明细的分录id
	 *
	 * @param xmId          项目id
	 * @param mapList       动态行单行数据
	 * @param prefix-前缀   数据体标识
	 * @param suffix-后缀   xxx_id 数据分录内码
	 * @param fetchMainDto  存量汇总数据
	 */
	protected void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix,
								 RuleFetchMainDto fetchMainDto) {
		// Tags every cell whose rule item equals xmId, ignoring case, with prefix#n#suffix, where
		// n is mapList.size()+1, the 1-based index the next row will take. Call it before that row
		// is added. Example: two rows already in mapList give prefix#3#suffix.
		if (fetchMainDto == null) return;
		List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
		if (ruleFetchCellSummaryList == null) return;
		for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
			if (summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())) {
				summaryDto.setReportItem(prefix + "#" + (mapList.size() + 1) + "#" + suffix);
			}
		}
	}

	/**
	 * Hook for the customEvent value passed to the engine. By default it is the raw customEvent
	 * text.
	 */
	protected Object getCustomEventForCal(BussinessParamsVo bussinessParamsVo) {
		return getCustomEvent(bussinessParamsVo);
	}

	private String getCustomEvent(BussinessParamsVo bussinessParamsVo) {
		// Only a missing key falls back to empty text.
		return bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString();
	}

	/**
	 * Example: amount 100 with adjustment -20 gives 80.
	 */
	protected String getAmount(RuleFetchCellSummaryDto summaryDto) {
		// 明细按项目名称在原始金额上 累加 调整金额
		return BigDecimalUtil.addObject(summaryDto.getAmount(), summaryDto.getAdjustAmount()).toString();
	}

	/**
	 * 取数数据根据项目汇总，调取存储接口
	 */
	protected long callRuleFetchAddDataService(RuleFetchMainDto ruleFetchMainDto) {
		// Returns what addCellData returns, or 0 when it throws. The exception is only logged, so
		// callers cannot tell a failure from a zero result.
		long startTime = System.currentTimeMillis();
		RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
		long result = 0;
		try {
			logger.info("gtcp callRuleFetchAddDataService > begin[time = {}ms,org = {}]",System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());
			result = ruleFetchService.addCellData(ruleFetchMainDto);
			logger.info("gtcp callRuleFetchAddDataService > end [time = {}ms,org = {}]",System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());
		} catch (Exception e) {
			logger.error("gtcp callRuleFetchAddDataService={}", e.getMessage());
		}
		return result;

	}

	/**
	 * Loads the stored data that matches this DTO and merges the new cells into it through
	 * RuleFetchServiceImpl.mergeData with both flags true. The merged DTO returned here is the one
	 * that gets saved.
	 */
	protected RuleFetchMainDto mergeData(RuleFetchMainDto ruleFetchMainDto) {
		RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
		// 查询存量数据
		RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
		//合并存量数据
		return ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb, true, true);
	}
}
