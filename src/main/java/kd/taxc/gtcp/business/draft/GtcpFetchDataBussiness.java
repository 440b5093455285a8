/*
 * Builds the parameter maps and rule-engine parameter objects used to fetch data for tax drafts in
 * two draft purposes, "nssb" and "sjjt". getBizParams produces business parameters, including the
 * area list serialized under USA_CIT_TAX_AREA_LIST. The two fetch-config methods read that key
 * back from the request's extend params. For USA_CIT templates, getSbFetchConfigParams and
 * getJtFetchConfigParams write a "usaCitOrgIncludeUsaFt" flag into the request's shared extend
 * params map, and the engine-parameter builders copy the flag as it stands when they run. The Sb
 * path needs its RuleEngineParamDto from getSbRuleEngineParamDto beforehand, optionally adjusted
 * by dealWithSbRuleEngineParamDto, while the Jt path builds its own. Rule results are merged into
 * a report-item-to-amount map, and a small mapper turns payment status codes into taxable pay
 * status codes.
 */
package kd.taxc.gtcp.business.draft;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.gtcp.business.fetchitem.FetchItemBusiness;
import kd.taxc.gtcp.business.rule.GtcpDraftCalculateBusiness;
import kd.taxc.gtcp.business.sharefactor.UsaShareFactorBusiness;
import kd.taxc.gtcp.business.taxorg.GtcpTaxOrgCommonBusiness;
import kd.taxc.gtcp.business.tctb.TaxPeriodBusiness;
import kd.taxc.gtcp.common.constant.GtcpConstant;
import kd.taxc.gtcp.common.enums.FixedCellFetchTransFormProjectEnum;
import kd.taxc.gtcp.common.enums.GtcpBizTypeEnum;
import kd.taxc.gtcp.common.enums.UsaTaxAreaGroupColumnEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields; every method is static, and data shared between calls travels only through the
 * DeclareRequestModel extend params and the returned objects.
 */
public class GtcpFetchDataBussiness {


    /**
     * 获取业务参数
     */
    public static Map<String,String> getBizParams(String templateType, Long orgId , Long taxSysId, Long taxTypeId, Date skssqq, String draftpurpose){
        // "ttctag" is set for every template type and purpose; the USA_CIT and date entries below
        // are added on top of it.
        Map<String,String> paramsMap=new HashMap<>(16);
        paramsMap.put("ttctag", "taxarea");
        if("USA_CIT".equalsIgnoreCase(templateType)){
            List<Long> taxCategories = GtcpTaxOrgCommonBusiness.queryHwsCategoryByOrgId(orgId,taxSysId);
            List<Long> taxAreaIds =  GtcpTaxOrgCommonBusiness.queryHwsTaxAreaByOrgId(orgId,taxSysId,taxTypeId);
            // When the org's categories include this fixed category id, the fixed area group id
            // that the FT filters elsewhere in this class use is appended. It is the same category
            // test that the fetch-config methods turn into the usaCitOrgIncludeUsaFt flag.
            if(taxCategories.contains(1682650334692126720L)){
                taxAreaIds.add(1681071243350195200L);
            }
            // Removes the duplicate that appears when the fixed area was already in the list, e.g.
            // [A, X] plus X gives [A, X, X], which becomes [A, X].
            taxAreaIds = taxAreaIds.stream().distinct().collect(Collectors.toList());
            paramsMap.put("USA_CIT_TAX_AREA_LIST",SerializationUtils.toJsonString(taxAreaIds));
            // Each formula entry's key is parsed as an area id (Long.valueOf throws on a
            // non-numeric key) and its value is the parameter name. The parameter is set to its
            // own name when the area is present, otherwise to "0". For example, entry ("123","F")
            // gives F=F only if 123 is in the list.
            for(Map.Entry<String,String> entry:UsaTaxAreaGroupColumnEnum.getformulaMap().entrySet()){
                // With an empty area list, every formula parameter becomes "0".
                if(ObjectUtils.isNotEmpty(taxAreaIds)){
                    paramsMap.put(entry.getValue(),taxAreaIds.contains(Long.valueOf(entry.getKey())) ? entry.getValue() : "0");
                    continue;
                }
                paramsMap.put(entry.getValue(),"0");
            }
        }

        // The match is case-insensitive. Any purpose other than nssb or sjjt adds no tax-year
        // dates.
        if(StringUtil.equalsIgnoreCase("nssb", draftpurpose)) {
            //查询税属期起始月
            Date firstDateOfTaxYear = TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(orgId,taxSysId,
                    taxTypeId,skssqq);
            //税年结束日为起始日前一天再加12个月
            paramsMap.put("firstDateOfTaxYear",DateUtils.format(firstDateOfTaxYear));
            // When no tax-year start is found, the end date is "". Example: start 2023-04-01,
            // minus one day gives 2023-03-31, plus 12 months gives 2024-03-31.
            paramsMap.put("lastDateOfTaxYear",ObjectUtils.isEmpty(firstDateOfTaxYear) ? "" :
                    DateUtils.format(DateUtils.addMonth(DateUtils.addDay(firstDateOfTaxYear, -1),12)));
        } else if(StringUtil.equalsIgnoreCase("sjjt", draftpurpose)) {
            // For sjjt the year bounds come from skssqq itself through DateUtils' year helpers,
            // not from the configured tax period. A missing skssqq gives "" for both dates.
            paramsMap.put("firstDateOfTaxYear",ObjectUtils.isEmpty(skssqq) ? "" :
                    DateUtils.format(DateUtils.getFirstDateOfYear(skssqq)));
            paramsMap.put("lastDateOfTaxYear",ObjectUtils.isEmpty(skssqq) ? "" :
                    DateUtils.format(DateUtils.getLastDateOfYear(skssqq)));
        }
        return paramsMap;
    }


    /**
     * 获取取数配置参数
     */
    public static Map<String,String> getSbFetchConfigParams(DeclareRequestModel requestModel,Long taxationsysId , Long taxcategoryId, Long taxareagroup, RuleEngineParamDto engineParamDto){
        // With no draftpurpose, an empty map is returned before any query runs, and the FT flag is
        // not written.
        Object draftpurpose = requestModel.getExtendParams().get("draftpurpose");
        Map<String,String> businessMap = new HashMap<>();
        if(ObjectUtils.isEmpty(draftpurpose)){
            return businessMap;
        }
        Map<String,String> preData = requestModel.getPreData();
        // On the "regetdata" event the previous data is copied in first, so share factors and FT
        // amounts put later overwrite entries with the same key.
        if(StringUtil.equals("regetdata", requestModel.getCustomEvent())){
            businessMap.putAll(preData);
        }
        if("USA_CIT".equalsIgnoreCase(requestModel.getTemplateType())){
            List<Long> taxCategories = GtcpTaxOrgCommonBusiness.queryHwsCategoryByOrgId(requestModel.getOrgId(), requestModel.getTaxationsys());
            // This writes the FT flag into the request's extend params, and the FT check below
            // reads it back, so this must run first. For templates other than USA_CIT, the flag is whatever
            // the caller had already stored.
            requestModel.getExtendParams().put("usaCitOrgIncludeUsaFt",String.valueOf(taxCategories.contains(1682650334692126720L)));
            List<Long> areaList = new ArrayList<>();
            // The stored value must be a String, because a value of any other type makes the cast
            // throw ClassCastException. A missing or empty value leaves the area list empty.
            String areaJsonStr = (String) requestModel.getExtendParams().get("USA_CIT_TAX_AREA_LIST");
            if(StringUtils.isNotEmpty(areaJsonStr)){
                areaList = SerializationUtils.fromJsonString(areaJsonStr,List.class);
            }
            // The tax period start is looked up from skssqz (the period end), and share factors
            // are queried from that start through skssqz.
            Date newStartDate = TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(requestModel.getOrgId(),
                    taxationsysId,taxcategoryId,DateUtils.stringToDate(requestModel.getSkssqz()));
            businessMap.putAll(UsaShareFactorBusiness.queryUsaShareFactorBySole(requestModel.getOrgId(),DateUtils.format(newStartDate),
                    requestModel.getSkssqz(),(String) draftpurpose,areaList));
        }
        // 获取FT相关的计算结果
        Object usaCitOrgIncludeUsaFt = requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt");
        // Only a String value equal to "true", ignoring case, triggers the FT calculation. A
        // Boolean or any other type is skipped.
        if (usaCitOrgIncludeUsaFt instanceof String) {
            if (StringUtil.equalsIgnoreCase((String) usaCitOrgIncludeUsaFt, "true")) {
                GtcpDraftCalculateBusiness gtcpCalculateService = new GtcpDraftCalculateBusiness();
                // engineParamDto is the caller's object, normally built by
                // getSbRuleEngineParamDto. Each summary cell with a non-empty report item is
                // stored as item to amount text, and a later cell with the same item replaces an
                // earlier one.
                List<RuleFetchMainDto> list = gtcpCalculateService.calculateRuleAccess(engineParamDto);
                list.stream().forEach(row -> row.getRuleFetchCellSummaryList().forEach(
                        cell -> {
                            if (StringUtil.isNotEmpty(cell.getReportItem())) {
                                businessMap.put(cell.getReportItem(), String.valueOf(cell.getAmount()));
                            }
                        }
                ));
            }
        }
        return businessMap;
    }

    /**
     * 获取计算引擎参数
     */
    public static RuleEngineParamDto getSbRuleEngineParamDto(DeclareRequestModel requestModel,Long taxationsysId , Long taxCategoryId, Long taxareagroup){
        // 查询申报模版id
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(
                requestModel.getModelId(),
                requestModel.getTemplateType(),
                String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz()));
        // The template is chosen by model id, template type, org id as text and the parsed period
        // dates, and only its id is kept for the engine params.
        Long templateId = templateObject.getLong("id");

        // 1. 查询对应的取数及计算方案
        // 1.1 过滤取数方案
        //税种为USA-FT
        QFilter taxationSysQ = new QFilter("taxationsys", QCP.equals, taxationsysId);
        // The category is fixed to USA-FT whatever taxCategoryId was passed in. Only taxationsys comes
        // from the arguments.
        QFilter taxcategoryQ = new QFilter("taxcategory.number", QCP.equals, "USA-FT");
        //税局为联邦
        QFilter taxAreaGroupNumberQ = new QFilter("taxareagroup.id",QCP.equals,1681071243350195200L);
        // 1.2 过滤生效条件
        QFilter bizTypeFilter = new QFilter("biztype.number", QCP.in, Arrays.asList(GtcpBizTypeEnum.WP_00023.getNumber(),
                GtcpBizTypeEnum.WP_00024.getNumber(), GtcpBizTypeEnum.WP_00025.getNumber(),
                GtcpBizTypeEnum.WP_00026.getNumber(), GtcpBizTypeEnum.WP_00028.getNumber(),
                GtcpBizTypeEnum.WP_00029.getNumber(),GtcpBizTypeEnum.WP_00030.getNumber(),GtcpBizTypeEnum.WP_00033.getNumber())).and(taxationSysQ)
                .and(taxcategoryQ)
                .and(taxAreaGroupNumberQ);

        // 1.3 查询取数项目
        DynamicObjectCollection collection =  BaseDataServiceHelper.queryBaseData("gtcp_fetchitem",requestModel.getOrgId(),bizTypeFilter,"id");
        // Each fetch item found for the request's org under the combined filter adds its id. An
        // empty result leaves the IN lists below empty.
        List<Long> projectIdList = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        //该税种额外加入指定的取数项目
        if(1641488655174373376L == taxCategoryId.longValue()){
            // Only for this one fixed category id, three more fetch items, looked up by fixed ids,
            // are appended. Duplicates with the query result are not removed.
            List<Long> fetchItemListById = FetchItemBusiness.getFetchItemListById(Arrays.asList(1858840376929123328L,1858837696810934272L,1858839989257993216L));
            if(ObjectUtils.isNotEmpty(fetchItemListById)){
                projectIdList.addAll(fetchItemListById);
            }
        }
        // draftpurpose is wrapped in % on both sides, so any rulepurpose containing it matches. A
        // null purpose turns into the literal pattern "%null%" through string concatenation.
        String draftpurpose = (String) requestModel.getExtendParams().get("draftpurpose");
        // 2. 将参数放入accessWhereFilter、sharingPlanWhereFilter传入
        QFilter accessWhereFilter = new QFilter("taxationsys", QCP.equals, taxationsysId)
                .and(new QFilter("accessproject", QCP.in, projectIdList))
                .and(new QFilter("rulepurpose", QCP.like, "%" + draftpurpose + "%"));
        // The sharing-plan filter applies the same system, purpose and project conditions, reached
        // through the plan's rule entries.
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", QCP.equals, taxationsysId)
                .and(new QFilter("ruleentity.rule.rulepurpose", QCP.like, "%" + draftpurpose + "%"))
                .and(new QFilter("ruleentity.rule.accessproject", QCP.in, projectIdList));
        Map<String, Object> extendParams = new HashMap<>();
        // The flag defaults to "false" when absent or empty, and it holds whatever value was in
        // the extend params when this runs.
        extendParams.put("usaCitOrgIncludeUsaFt", ObjectUtils.isEmpty(requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt")) ? "false" : requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt"));
        // extendParams is a mutable HashMap, so dealWithSbRuleEngineParamDto can add entries to it
        // later.
        extendParams.put("customEvent", requestModel.getCustomEvent());
        // The period here is exactly the request's skssqq to skssqz; any move to the tax-year
        // start is done afterwards by dealWithSbRuleEngineParamDto.
        return new RuleEngineParamDto(
                requestModel.getOrgId(),
                DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz()),
                taxationsysId,
                taxCategoryId,
                taxareagroup,
                templateId,
                draftpurpose,
                accessWhereFilter,
                sharingPlanWhereFilter,
                extendParams);
    }


    /**
     * 根据条件处理ruleEngineParamDto
     */
    public static void dealWithSbRuleEngineParamDto(DeclareRequestModel requestModel, RuleEngineParamDto paramDto, String taxcategoryNumber, Long orgId, Long taxationsysId, Long taxcategoryId, String draftpourse, boolean flag) {
        // nssb场景下，税种属于GtcpConstant.SDS或flag为真时，从税年起始日开始计算
        if ("nssb".equals(draftpourse) && (GtcpConstant.SDS.contains(taxcategoryNumber) || flag)) {
            // 查询税属期起始月
            Date startDate = TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(orgId, taxationsysId,
                    taxcategoryId, paramDto.getSkssqq());
            // The new start is derived from the DTO's current skssqq, so calling this twice
            // derives it from an already moved date. The request's own start is kept under
            // originalSkssqq, so the original period stays available.
            paramDto.setSkssqq(startDate);
            paramDto.getExtendParams().put("originalSkssqq", DateUtils.stringToDate(requestModel.getSkssqq()));
            paramDto.getExtendParams().put("customEvent", requestModel.getCustomEvent());
        }
    }

    /**
     * 计提场景下的取数参数
     */
    public static Map<String, String> getJtFetchConfigParams(DeclareRequestModel requestModel, Long taxSysId, Long taxTypeId, Long taxareagroup, String taxcategoryNumber, boolean flag) {
        // Unlike getSbFetchConfigParams, a missing draftpurpose returns null rather than an empty
        // map, so callers must check for null.
        Object draftpurpose = requestModel.getExtendParams().get("draftpurpose");
        if(ObjectUtils.isEmpty(draftpurpose)){
            return null;
        }
        Map<String, String> businessMap = new HashMap<>();
        if("USA_CIT".equalsIgnoreCase(requestModel.getTemplateType())){
            List<Long> taxCategories = GtcpTaxOrgCommonBusiness.queryHwsCategoryByOrgId(requestModel.getOrgId(), requestModel.getTaxationsys());
            // The flag is written here before it is read a few lines below and handed to
            // getJtRuleEngineParamDto. For other templates, whatever value was already stored is
            // used.
            requestModel.getExtendParams().put("usaCitOrgIncludeUsaFt",String.valueOf(taxCategories.contains(1682650334692126720L)));
            List<Long> areaList = new ArrayList<>();
            String areaJsonStr = (String) requestModel.getExtendParams().get("USA_CIT_TAX_AREA_LIST");
            if(StringUtils.isNotEmpty(areaJsonStr)){
                areaList = SerializationUtils.fromJsonString(areaJsonStr,List.class);
            }
            // Share factors here run from the first day of skssqq's year to skssqz, not from the
            // configured tax period start.
            businessMap.putAll(UsaShareFactorBusiness.queryUsaShareFactorBySole(requestModel.getOrgId(),
                    DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq()))),
                    requestModel.getSkssqz(),(String) draftpurpose,areaList));
        }
        // 获取FT相关的计算结果
        Object usaCitOrgIncludeUsaFt = requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt");
        // The rule calculation always runs on this path. The FT flag only decides whether FT fetch
        // items are added to the project list inside getJtRuleEngineParamDto.
        GtcpDraftCalculateBusiness gtcpCalculateService = new GtcpDraftCalculateBusiness();
        RuleEngineParamDto ruleEngineParamDto = getJtRuleEngineParamDto(requestModel, taxSysId, taxTypeId, taxareagroup, usaCitOrgIncludeUsaFt, taxcategoryNumber, flag);
        List<RuleFetchMainDto> list = gtcpCalculateService.calculateRuleAccess(ruleEngineParamDto);
        list.stream().forEach(row -> row.getRuleFetchCellSummaryList().forEach(
                cell -> {
                    // This check uses the StringUtil from the common.utils package, which is named
                    // in full because the imported StringUtil comes from a different package.
                    if (kd.taxc.bdtaxr.common.utils.string.StringUtil.isNotEmpty(cell.getReportItem())) {
                        businessMap.put(cell.getReportItem(), String.valueOf(cell.getAmount()));
                    }
                }
        ));
        return businessMap;
    }

    public static RuleEngineParamDto getJtRuleEngineParamDto(DeclareRequestModel requestModel, Long taxationsysId, Long taxcategoryId, Long taxareagroupId, Object usaCitOrgIncludeUsaFt, String taxcategoryNumber, boolean flag) {
        // 查询申报模版id
        DynamicObject templateObject = MultiDiTemplateHelper.getTemplateByConfig(
                requestModel.getModelId(),
                requestModel.getTemplateType(),
                String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz()));
        Long templateId = templateObject.getLong("id");
        String draftpurpose = (String) requestModel.getExtendParams().get("draftpurpose");
        // The area list is used only as the area group filter when the tax system is the USA one.
        List<Long> usaAreaList = new ArrayList<>();
        String areaJsonStr = (String) requestModel.getExtendParams().get("USA_CIT_TAX_AREA_LIST");
        if(StringUtils.isNotEmpty(areaJsonStr)){
            usaAreaList = SerializationUtils.fromJsonString(areaJsonStr,List.class);
        }
        // 1. 查询对应的取数及计算方案
        List<Long> projectIdAllList = new ArrayList<>();
        // 1.1 过滤取数方案
        QFilter taxationSysQ = new QFilter("taxationsys", QCP.equals, taxationsysId);
        // By default a single category id is matched. For DEU and JAP, the filter widens to an IN
        // list of that id plus the categories of the listed enum constants.
        QFilter taxcategoryQ = new QFilter("taxcategory",QCP.equals,taxcategoryId);
        if(TaxationsysMappingEnum.DEU.getId().equals(taxationsysId)){
            taxcategoryQ = new QFilter("taxcategory",QCP.in,Arrays.asList(taxcategoryId,
                    //德国：
                    FixedCellFetchTransFormProjectEnum.DEU_SS_amount_accrued.getTaxcategory(),
                    FixedCellFetchTransFormProjectEnum.DEU_TT_amount_accrued.getTaxcategory()));
        }else if(TaxationsysMappingEnum.JAP.getId().equals(taxationsysId)){
            taxcategoryQ = new QFilter("taxcategory",QCP.in,Arrays.asList(taxcategoryId,
                    //日本：
                    FixedCellFetchTransFormProjectEnum.JAP_amount_accrued_ET.getTaxcategory(),
                    FixedCellFetchTransFormProjectEnum.JAP_amount_accrued_IT1.getTaxcategory(),
                    FixedCellFetchTransFormProjectEnum.JAP_amount_accrued_IT2.getTaxcategory(),
                    FixedCellFetchTransFormProjectEnum.JAP_amount_accrued_LCIT.getTaxcategory(),
                    FixedCellFetchTransFormProjectEnum.JAP_amount_accrued_SET.getTaxcategory()));
        }
        // For the USA system, the area groups come from the stored area list. Every other system
        // matches the single taxareagroupId argument.
        QFilter taxareagroupQ = TaxationsysMappingEnum.USA.getId().equals(taxationsysId) ? new QFilter("taxareagroup",QCP.in,usaAreaList) : new QFilter("taxareagroup",QCP.equals,taxareagroupId);
        // 1.2 过滤生效条件
        QFilter bizTypeFilterQ = new QFilter("biztype.number", QCP.in, Arrays.asList(GtcpBizTypeEnum.WP_00031.getNumber(),GtcpBizTypeEnum.WP_00033.getNumber()))
                .and(taxationSysQ)
                .and(taxcategoryQ)
                .and(taxareagroupQ);
        // 1.3 查询取数项目
        DynamicObjectCollection collection =  BaseDataServiceHelper.queryBaseData("gtcp_fetchitem",requestModel.getOrgId(),bizTypeFilterQ,"id");
        // Ids from the main query go into projectIdAllList first, and the FT items, if any, are
        // appended after them.
        collection.stream().forEach(o -> projectIdAllList.add(o.getLong("id")));
        // As on the Sb path, only the String "true" (ignoring case) counts. This biz-type list
        // contains WP_00031 where the Sb list has WP_00033.
        if (usaCitOrgIncludeUsaFt instanceof String) {
            if (kd.taxc.bdtaxr.common.utils.string.StringUtil.equalsIgnoreCase((String) usaCitOrgIncludeUsaFt, "true")) {
                QFilter taxcategoryQU = new QFilter("taxcategory.number", QCP.equals, "USA-FT");
                //税局为联邦
                QFilter taxAreaGroupNumberQU = new QFilter("taxareagroup.id",QCP.equals,1681071243350195200L);
                // 1.2 过滤生效条件
                QFilter bizTypeFilter = new QFilter("biztype.number", QCP.in, Arrays.asList(GtcpBizTypeEnum.WP_00023.getNumber(),
                        GtcpBizTypeEnum.WP_00024.getNumber(), GtcpBizTypeEnum.WP_00025.getNumber(),
                        GtcpBizTypeEnum.WP_00026.getNumber(), GtcpBizTypeEnum.WP_00028.getNumber(),
                        GtcpBizTypeEnum.WP_00029.getNumber(),GtcpBizTypeEnum.WP_00030.getNumber(),GtcpBizTypeEnum.WP_00031.getNumber()))
                        .and(taxationSysQ)
                        .and(taxcategoryQU)
                        .and(taxAreaGroupNumberQU);

                // 1.3 查询取数项目
                DynamicObjectCollection collectionU =  BaseDataServiceHelper.queryBaseData("gtcp_fetchitem",requestModel.getOrgId(),bizTypeFilter,"id");
                // Items found by both queries appear twice, because the list is not deduplicated.
                collectionU.stream().forEach(o -> projectIdAllList.add(o.getLong("id")));
            }
        }
        // 2. 将参数放入accessWhereFilter、sharingPlanWhereFilter传入
        QFilter accessWhereFilter = new QFilter("taxationsys", QCP.equals, taxationsysId)
                .and(new QFilter("accessproject", QCP.in, projectIdAllList))
                .and(new QFilter("rulepurpose", QCP.like, "%" + draftpurpose + "%"));
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", QCP.equals, taxationsysId)
                .and(new QFilter("ruleentity.rule.rulepurpose", QCP.like, "%" + draftpurpose + "%"))
                .and(new QFilter("ruleentity.rule.accessproject", QCP.in, projectIdAllList));
        // 税种属于GtcpConstant.SDS或flag为真时，从年初开始跨时间段计算
        if (GtcpConstant.SDS.contains(taxcategoryNumber) || flag) {
            // ImmutableBiMap rejects null keys and values and also duplicate values, which is why
            // customEvent goes through defaultString and the flag falls back to "false". The map
            // cannot be changed after it is built.
            return new RuleEngineParamDto(
                    requestModel.getOrgId(),
                    DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq())),
                    DateUtils.stringToDate(requestModel.getSkssqz()),
                    taxationsysId,
                    taxcategoryId,
                    taxareagroupId,
                    templateId,
                    draftpurpose,
                    accessWhereFilter,
                    sharingPlanWhereFilter,
                    ImmutableBiMap.of("originalSkssqq", DateUtils.stringToDate(requestModel.getSkssqq()),
                            "usaCitOrgIncludeUsaFt", ObjectUtils.isEmpty(requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt")) ? "false" : requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt"),
                            "customEvent",  StringUtils.defaultString(requestModel.getCustomEvent())));
        }
        // Outside the SDS/flag case, the period is the request's skssqq to skssqz unchanged, and
        // no originalSkssqq is passed.
        return new RuleEngineParamDto(
                requestModel.getOrgId(),
                DateUtils.stringToDate(requestModel.getSkssqq()),
                DateUtils.stringToDate(requestModel.getSkssqz()),
                taxationsysId,
                taxcategoryId,
                taxareagroupId,
                templateId,
                draftpurpose,
                accessWhereFilter,
                sharingPlanWhereFilter,
                ImmutableBiMap.of("usaCitOrgIncludeUsaFt", ObjectUtils.isEmpty(requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt")) ? "false" : requestModel.getExtendParams().get("usaCitOrgIncludeUsaFt"),
                        "customEvent",  StringUtils.defaultString(requestModel.getCustomEvent())));
    }

    /**
     * 将缴款状态转换为应纳税状态：partpayrefund-paying，payrefund-paid，nopayrefund-nopay，其余为unpaid
     */
    public static String declareMapTaxablePaystatus(DynamicObject obj){
        // A null or empty object maps to "unpaid"; otherwise its payrefundstatus text is mapped by
        // the String overload.
        if(ObjectUtils.isEmpty(obj)){
            return "unpaid";
        }
        return declareMapTaxablePaystatus(obj.getString("payrefundstatus"));
    }

    /**
     * 将缴款状态转换为应纳税状态：partpayrefund-paying，payrefund-paid，nopayrefund-nopay，其余为unpaid
     */
    public static String declareMapTaxablePaystatus(String paystatus){
        // The comparisons are case-sensitive, so "PAYREFUND" or any unknown code such as "xyz"
        // falls through to "unpaid", exactly like "unpayrefund".
        if(ObjectUtils.isEmpty(paystatus)){
            return "unpaid";
        }else if("unpayrefund".equals(paystatus)){
            return "unpaid";
        }else if("partpayrefund".equals(paystatus)){
            return "paying";
        }else if("payrefund".equals(paystatus)){
            return "paid";
        }else if("nopayrefund".equals(paystatus)){
            return "nopay";
        }
        return "unpaid";
    }


}
