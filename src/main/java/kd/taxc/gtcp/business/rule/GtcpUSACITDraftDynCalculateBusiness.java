package kd.taxc.gtcp.business.rule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 美国CIT动态行取数计算: the dynamic-row rule fetch over the states of the request.
 */
public class GtcpUSACITDraftDynCalculateBusiness extends GtcpDraftDynCalculateBusiness {

    /** 税局为联邦 */
    private static final long FEDERAL_TAX_AREA_GROUP = 1681071243350195200L;

    /**
     * The federal (USA-FT) rules count only for an org that holds the USA-FT category
     * (usaCitOrgIncludeUsaFt is "true").
     */
    @Override
    protected Map<Long, List<DynamicObject>> queryOrgAccessConfigMap(RuleEngineParamDto paramDto) {
        Map<Long, List<DynamicObject>> orgRuleMap = super.queryOrgAccessConfigMap(paramDto);
        if (!"true".equalsIgnoreCase(String.valueOf(paramDto.getExtendParams().get("usaCitOrgIncludeUsaFt")))) {
            orgRuleMap.values().forEach(rules -> rules.removeIf(rule -> rule.getLong("taxareagroup.id") == FEDERAL_TAX_AREA_GROUP));
        }
        return orgRuleMap;
    }
}
