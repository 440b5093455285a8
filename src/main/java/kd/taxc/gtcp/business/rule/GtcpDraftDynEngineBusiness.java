package kd.taxc.gtcp.business.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 动态行取数引擎: which fetch rules, with their tax rates, each org gets.
 */
public class GtcpDraftDynEngineBusiness extends GtcpDraftCalculateBusiness {

    /**
     * Org id to the rules it gets; empty without a param (no draft purpose).
     */
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto paramDto) {
        return paramDto == null ? new HashMap<>(1) : queryOrgAccessConfigMap(paramDto);
    }
}
