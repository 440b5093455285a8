/*
 * Builds the business parameter map for a declaration request: starting from the interface's
 * default map, it adds the organization, taxation system, tax type, period start and end, template
 * and draft purpose as strings, plus the tax area group id list serialized to JSON.
 */
package kd.taxc.gtcp.formplugin.fetchdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.gtcp.common.enums.UsaTaxAreaGroupColumnEnum;

public class DynamicRateInitParams implements InitParams {
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);
        param.put("orgid", requestModel.getOrgId().toString());
        param.put("taxationsys", requestModel.getTaxationsys().toString());
        // taxtype and draftpurpose must be present in the extend params; a missing entry throws
        // NullPointerException on toString.
        param.put("taxtype", requestModel.getExtendParams().get("taxtype").toString());
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templateid", requestModel.getTemplateId().toString());
        param.put("draftpurpose", requestModel.getExtendParams().get("draftpurpose").toString());
        List<String> taxAreaGroupIdList = UsaTaxAreaGroupColumnEnum.getTaxAreaGroupIdList();
        param.put("taxAreaGroupIdList", SerializationUtils.toJsonString(taxAreaGroupIdList));
        return param;
    }
}
