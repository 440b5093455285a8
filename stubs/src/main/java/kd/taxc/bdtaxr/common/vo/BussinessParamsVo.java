// Stand-in for the base tax module's fetch parameters: org, period and the declaration's extend params.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BussinessParamsVo {

    private String orgId;
    private Date startDate;
    private Date endDate;
    private Map<String, Object> extendParams = new HashMap<>();

    public BussinessParamsVo(String orgId, Date startDate, Date endDate, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.extendParams = new HashMap<>(extendParams);
    }

    public String getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** Mutable: plug-ins add entries. */
    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
