// Stand-in for the base tax module's rule fetch result: the cells fetched for one org, template and period.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RuleFetchMainDto {

    private Long orgId;
    private Long templateId;
    private Date skssqq;
    private Date skssqz;
    private String draftpurpose;
    private final List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Long orgId, Long templateId, Date skssqq, Date skssqz, String draftpurpose) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.draftpurpose = draftpurpose;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getDraftpurpose() {
        return draftpurpose;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() {
        return ruleFetchCellSummaryList;
    }
}
