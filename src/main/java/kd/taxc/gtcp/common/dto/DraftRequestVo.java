/*
 * Normalises two request types, a draft request and an accrual request, into one value object with
 * shared field names, and tags each object with the request type it came from. Callers then ask
 * which report template applies. The category, plus a check on the taxation system, tax category
 * and area group for one category, picks one of three template types. That type maps to a fixed
 * template id and decides whether the request counts as income tax. Setters can change any field
 * afterwards, and the template is derived from the current values on every call.
 */
package kd.taxc.gtcp.common.dto;

import java.util.Date;

import kd.taxc.bdtaxr.common.enums.DraftCateGory;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.gtcp.business.draft.UsaCitBussiness;
import kd.taxc.gtcp.common.constant.GtcpConstant;

public class DraftRequestVo {
    // 类别
    private String category;

    // 数据类型
    private String dataType;

    // 组织内码
    private String orgId;
    // 申报日期
    private Date executeTime;
    // 所属期起
    private Date skssqq;
    // 所属期止
    private Date skssqz;

    /**
     * Boxed ids copied from the source request. getTemplateType calls toString on all three, so
     * they must be non-null whenever the category is HW_QYSDS.
     */
    private Long taxationsys;
    private Long taxareagroup;
    private Long taxcatetory;

    /**
     * Set by the constructors to mark the source, "nssb" for a DraftRequest and "sjjt" for an
     * AccrualRequest, and changed afterwards only through the setter.
     */
    private String requestType;


    public DraftRequestVo(DraftRequest draftRequest) {
        this.requestType = "nssb";
        this.category = draftRequest.getCategory();
        this.orgId = draftRequest.getOrgId();
        this.taxationsys = draftRequest.getTaxationsys();
        this.taxcatetory = draftRequest.getTaxcatetory();
        this.taxareagroup = draftRequest.getTaxareagroup();
        this.skssqq = draftRequest.getStartDate();
        this.skssqz = draftRequest.getEndDate();
        this.executeTime = draftRequest.getExecuteTime();
        this.dataType = draftRequest.getDataType();
    }

    /**
     * Maps the accrual request's own getter names onto the shared fields: its tax system becomes
     * taxationsys and its accrual date fills executeTime. dataType has no counterpart here and
     * gets a fixed value.
     */
    public DraftRequestVo(AccrualRequest accrualRequest) {
        this.requestType = "sjjt";
        this.category = accrualRequest.getCategory();
        this.orgId = accrualRequest.getOrgId();
        this.taxationsys = accrualRequest.getTaxsystem();
        this.taxcatetory = accrualRequest.getTaxcatetory();
        this.taxareagroup = accrualRequest.getTaxareagroup();
        this.skssqq = accrualRequest.getSkssqq();
        this.skssqz = accrualRequest.getSkssqz();
        this.executeTime = accrualRequest.getAccrualDate();
        this.dataType = "";
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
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

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public Long getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    /**
     * Checked in order: HW_ZZS always gives Overseas_VAT, and HW_QYSDS gives USA_CIT only when
     * UsaCitBussiness.checkIsUsaSds accepts the three ids as strings. Every other category, a null
     * one included, falls through to Overseas_CIT.
     */
    public String getTemplateType(){
        if (DraftCateGory.HW_ZZS.getCategory().equals(getCategory())){
            return "Overseas_VAT";
        }
        // The && short-circuits, so the id conversions and the lookup run only for the HW_QYSDS
        // category.
        if(DraftCateGory.HW_QYSDS.getCategory().equals(getCategory())&& UsaCitBussiness.checkIsUsaSds(taxationsys.toString(),taxcatetory.toString(),taxareagroup.toString())){
            return "USA_CIT";
        }
        return "Overseas_CIT";
    }

    /**
     * 根据templateType获取templateId
     */
    public String getTemplateId(){
        String templateType = getTemplateType();
        if("Overseas_VAT".equals(templateType)) {
            return "1657311429247904768";
        } else if("USA_CIT".equals(templateType)) {
            return "1686895520800370688";
        } else if("Overseas_CIT".equals(templateType)) {
            return "1657982743440669696";
        } else {
            return null;
        }
    }

    /**
     * 是不是 所得税
     */
    public boolean isSds(){
        // True only when the derived template type is listed in
        // GtcpConstant.CIT_TEMPLATE_TEMPLATE_TYPE. For example, an HW_ZZS request yields
        // Overseas_VAT, and that value is looked up in the list.
        if (GtcpConstant.CIT_TEMPLATE_TEMPLATE_TYPE.contains(getTemplateType())){
            return true;
        }
        return false;
    }
}
