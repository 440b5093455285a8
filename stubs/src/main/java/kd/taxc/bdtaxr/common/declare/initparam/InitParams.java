// Stand-in for the base tax module's declaration init parameters: what a form plug-in adds to a request's params.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {

    /** A new mutable map holding the request's template type. */
    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(16);
        param.put("templatetype", requestModel.getTemplateType());
        return param;
    }
}
