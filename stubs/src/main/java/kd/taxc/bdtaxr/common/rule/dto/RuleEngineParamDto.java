// Stand-in for the base tax module's rule engine input: the org, period, tax keys, template, purpose and filters.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {

    private final Long orgId;
    private Date skssqq;
    private final Date skssqz;
    private final Long templateId;
    private final String draftpurpose;
    private final QFilter accessWhereFilter;
    private final QFilter sharingPlanWhereFilter;
    private final Map<String, Object> extendParams;

    /** The extend params are copied, so an immutable map may be given. */
    public RuleEngineParamDto(Long orgId, Date skssqq, Date skssqz, Long taxationsysId, Long taxcategoryId,
                              Long taxareagroupId, Long templateId, String draftpurpose, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.draftpurpose = draftpurpose;
        this.accessWhereFilter = accessWhereFilter;
        this.sharingPlanWhereFilter = sharingPlanWhereFilter;
        this.extendParams = extendParams == null ? new HashMap<>() : new HashMap<>(extendParams);
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public QFilter getAccessWhereFilter() {
        return accessWhereFilter;
    }

    public QFilter getSharingPlanWhereFilter() {
        return sharingPlanWhereFilter;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
