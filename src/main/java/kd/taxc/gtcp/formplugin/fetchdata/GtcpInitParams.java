/*
 * Builds the string parameter map for a declaration request. buildBizParam extends the interface's
 * default parameters with organization, taxation system, tax type, draft purpose, tax period and
 * template values, resolves the first day of the tax year for the draft purpose, and serializes
 * the tax area group ids. getAllTaxCodeNumberList asks the tax calculation service for tax codes
 * by tax area group, writes a "<code>_taxcode" entry for each code into the same parameter map,
 * and returns the numbers of the tax code records that load.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.tctb.TaxPeriodBusiness;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxccode.TaxcCodeDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.ttc.TtcCalculateServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.gtcp.common.enums.UsaTaxAreaGroupColumnEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 产品初始化参数
 */
public class GtcpInitParams implements InitParams {


    /**
     * Also changes the request: it sets an empty extend-parameter map when none is present.
     */
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);
        param.put("orgid", requestModel.getOrgId().toString());
        param.put("taxationsys",requestModel.getTaxationsys().toString());
        // Needed because the next lines call containsKey on the extend parameters.
        if (ObjectUtils.isEmpty(requestModel.getExtendParams())) {
            requestModel.setExtendParams(new HashMap<>());
        }
        // Defaults to tax type "0" and draft purpose "nssb". The tax type must parse as a long
        // below.
        String taxtype = requestModel.getExtendParams().containsKey("taxtype") ? requestModel.getExtendParams().get("taxtype").toString():"0";
        String draftpurpose = requestModel.getExtendParams().containsKey("draftpurpose")?requestModel.getExtendParams().get("draftpurpose").toString():"nssb";
        //根据底稿用途获取年度首日
        Date firstDayOfYearByDraftPurpose = TaxPeriodBusiness.getFirstDayOfYearByDraftPurpose(requestModel.getOrgId(), requestModel.getTaxationsys(), Long.parseLong(taxtype), draftpurpose, DateUtils.stringToDate2(requestModel.getSkssqq()));
        param.put("draftpurpose", draftpurpose);
        param.put("taxtype", taxtype);
        // Stored as an empty string when no first day is found for the draft purpose.
        param.put("taxPeriodyear", ObjectUtils.isNotEmpty(firstDayOfYearByDraftPurpose) ? DateUtils.format(firstDayOfYearByDraftPurpose) : "");
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templateid", requestModel.getTemplateId().toString());
        List<String> taxAreaGroupIdList = UsaTaxAreaGroupColumnEnum.getTaxAreaGroupIdList();
        param.put("taxAreaGroupIdList", SerializationUtils.toJsonString(taxAreaGroupIdList));
        //启用表间取数缓存
        param.put("enableCacheCP","1");
        // The parameter map is passed in so the helper can add its "<code>_taxcode" entries before
        // the code list is stored.
        List<String> allTaxCodeNumberList = getAllTaxCodeNumberList(requestModel, taxAreaGroupIdList,param);
        param.put("allTaxCodeNumberList", SerializationUtils.toJsonString(allTaxCodeNumberList));
        return param;
    }

    private List<String> getAllTaxCodeNumberList(DeclareRequestModel requestModel, List<String> taxAreaGroupIdList,Map<String, String> param) {
        // This tax type comes from the business map, not from the extend parameters, and defaults
        // to "0"; a non-string value fails the cast and a non-numeric one fails the parse below.
        String taxtype = requestModel.getBusinessMap().containsKey("taxtype") ? (String)requestModel.getBusinessMap().get("taxtype"): "0";
        List<Map<String, Map<Long, Long>>> taxFourPList = new ArrayList<>(16);
        List<String> codeNumerList = new ArrayList<>(16);
        if (ObjectUtils.isNotEmpty(taxAreaGroupIdList)) {
            // Builds one address-type condition per tax area group; each group id must parse as a
            // long.
            for (String taxAreaGroupId : taxAreaGroupIdList) {
                Map<Long, Long> addressTypeMap = new HashMap<>();
                //纳税区域
                addressTypeMap.put(Long.parseLong(taxAreaGroupId), 1036241275604686848L);
                Map<String, Map<Long, Long>> addressTypeparamMap = new HashMap<>(16);
                addressTypeparamMap.put("addressType", addressTypeMap);
                taxFourPList.add(addressTypeparamMap);
            }
        }
        // The query uses the current date, not the request's tax period.
        TaxResult<Map<String, List<String>>> taxCodeAndRateByCondition = TtcCalculateServiceHelper.getTaxCodeAndRateByCondition(requestModel.getOrgId(), 0L, requestModel.getTaxationsys(), "taxarea", new Date(), Collections.singletonList(Long.parseLong(taxtype)), taxFourPList);
        //税码
        if (ObjectUtils.isNotEmpty(taxCodeAndRateByCondition) && taxCodeAndRateByCondition.isSuccess() && ObjectUtils.isNotEmpty(taxCodeAndRateByCondition.getData())) {
            List<String> taxcodeNumberList = new ArrayList<>(12);
            Map<String, String> taxcodeResultMap = new HashMap<>(16);
            // Only the first code of each non-empty entry is used, and it is mapped back to the
            // entry key under "<code>_taxcode".
            taxCodeAndRateByCondition.getData().entrySet().stream().forEach(taxcode -> {
                if (ObjectUtils.isNotEmpty(taxcode.getValue())) {
                    taxcodeNumberList.add(taxcode.getValue().get(0));
                    taxcodeResultMap.put(taxcode.getValue().get(0) + "_taxcode", taxcode.getKey());
                }
            });
            if (ObjectUtils.isNotEmpty(taxcodeNumberList)) {
                //查询税码基础资料
                TaxResult<List<DynamicObject>> taxcodeResult = TaxcCodeDataServiceHelper.loadTaxcCodeByNumbers(taxcodeNumberList);
                if (ObjectUtils.isNotEmpty(taxcodeResult) && taxcodeResult.isSuccess() && ObjectUtils.isNotEmpty(taxcodeResult.getData())) {
                    List<DynamicObject> taxcodeList = taxcodeResult.getData();
                    for (DynamicObject taxcode : taxcodeList) {
                        String codenumber = taxcode.getString("number");
                        codeNumerList.add(codenumber);
                    }
                }
            }
            // The "_taxcode" entries are added only when the service call succeeded with data,
            // even if no codes load.
            param.putAll(taxcodeResultMap);

        }
        return codeNumerList;
    }

}
