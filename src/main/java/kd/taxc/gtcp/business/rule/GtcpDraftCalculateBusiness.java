package kd.taxc.gtcp.business.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 草稿取数计算: the fetch rules (gtcp_accessconfig) an org gets, its own or through a sharing plan
 * (gtcp_sharingplan), each summed from its source rows (gtcp_sourcedata) over the period.
 */
public class GtcpDraftCalculateBusiness {

    protected static final String ACCESS_CONFIG = "gtcp_accessconfig";

    /**
     * One result for the org, with a cell per rule: the fetch item as rule item, the rule's report item and
     * entry, the summed amount and the source rows as cards. When the start was moved back to the tax year
     * start, the result keeps the requested start (originalSkssqq).
     */
    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        Object originalSkssqq = paramDto.getExtendParams().get("originalSkssqq");
        RuleFetchMainDto mainDto = new RuleFetchMainDto(paramDto.getOrgId(), paramDto.getTemplateId(),
                originalSkssqq instanceof Date ? (Date) originalSkssqq : paramDto.getSkssqq(), paramDto.getSkssqz(),
                paramDto.getDraftpurpose());
        QFilter periodFilter = new QFilter("org", QCP.equals, paramDto.getOrgId())
                .and(new QFilter("bizdate", ">=", paramDto.getSkssqq()))
                .and(new QFilter("bizdate", "<=", paramDto.getSkssqz()));
        for (DynamicObject rule : queryOrgAccessConfigMap(paramDto).getOrDefault(paramDto.getOrgId(), new ArrayList<>())) {
            DynamicObject[] sourceRows = BusinessDataServiceHelper.load("gtcp_sourcedata", "id,amount",
                    new QFilter[]{periodFilter, new QFilter("rule", QCP.equals, rule.getLong("id"))});
            BigDecimal amount = Arrays.stream(sourceRows).map(row -> row.getBigDecimal("amount"))
                    .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            RuleFetchCellSummaryDto cell = new RuleFetchCellSummaryDto(ACCESS_CONFIG, rule.getString("id"),
                    rule.getString("accessproject.id"), rule.getString("reportitem"), amount, BigDecimal.ZERO,
                    rule.getString("fetchentryentity"));
            Arrays.stream(sourceRows).forEach(row -> cell.getRuleFetchCardList().add(row.getPkValue()));
            mainDto.getRuleFetchCellSummaryList().add(cell);
        }
        List<RuleFetchMainDto> result = new ArrayList<>(1);
        result.add(mainDto);
        return result;
    }

    /**
     * The rules of each org: its own rules that the access filter selects, and the rules of the sharing plans
     * that the sharing plan filter selects, for every org the plan lists.
     */
    protected Map<Long, List<DynamicObject>> queryOrgAccessConfigMap(RuleEngineParamDto paramDto) {
        Map<Long, List<DynamicObject>> orgRuleMap = new HashMap<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load(ACCESS_CONFIG, "id", new QFilter[]{paramDto.getAccessWhereFilter()})) {
            addRule(orgRuleMap, rule.getLong("org.id"), rule);
        }
        for (DynamicObject planRule : QueryServiceHelper.query("gtcp_sharingplan", "id,ruleentity.rule.id as ruleid",
                new QFilter[]{paramDto.getSharingPlanWhereFilter()})) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planRule.getLong("id"), "gtcp_sharingplan");
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(planRule.getLong("ruleid"), ACCESS_CONFIG);
            for (DynamicObject orgRow : plan.getDynamicObjectCollection("orgentity")) {
                addRule(orgRuleMap, orgRow.getLong("org.id"), rule);
            }
        }
        return orgRuleMap;
    }

    private static void addRule(Map<Long, List<DynamicObject>> orgRuleMap, long orgId, DynamicObject rule) {
        List<DynamicObject> rules = orgRuleMap.computeIfAbsent(orgId, key -> new ArrayList<>());
        if (rules.stream().noneMatch(added -> added.getLong("id") == rule.getLong("id"))) {
            rules.add(rule);
        }
    }
}
