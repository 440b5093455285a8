/*
 * Mutable holder for one organisation's taxable information. It holds boxed ids for the
 * organisation, tax system, tax type and area group, a template type and id, two further strings,
 * a date, a list of strings and a list of date periods. Every field has a plain getter and setter
 * with no checks or defaults, so each field stays null until a caller sets it. The lists are
 * stored and handed back by reference.
 */
package kd.taxc.gtcp.common.dto;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class TaxableInfoDto {

	private  Long orgId;
	private  Long taxSystem;

	private String templateType;

	private String dgcategory;

	public String getDgcategory() {
		return dgcategory;
	}

	public void setDgcategory(String dgcategory) {
		this.dgcategory = dgcategory;
	}

	public  Long getOrgId() {
		return orgId;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public String getDraftpurpose() {
		return draftpurpose;
	}

	public void setDraftpurpose(String draftpurpose) {
		this.draftpurpose = draftpurpose;
	}

	private  String draftpurpose;
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public  Long getTaxSystem() {
		return taxSystem;
	}
	public void setTaxSystem(Long taxSystem) {
		this.taxSystem = taxSystem;
	}
	private  Long taxType;
	private  Long taxareagroup;

	public Long getTaxareagroup() {
		return taxareagroup;
	}

	public void setTaxareagroup(Long taxareagroup) {
		this.taxareagroup = taxareagroup;
	}


	private  Date taxcYearFistDate;


	private  List<String> hwsdeadlineList;

	public  Date getTaxcYearFistDate() {
		return taxcYearFistDate;
	}
	public void setTaxcYearFistDate(Date taxcYearFistDate) {
		this.taxcYearFistDate = taxcYearFistDate;
	}
    // 期间开始 期间截止
	private List<ImmutablePair<Date,Date>> periodList;
	public Long getTaxType() {
		return taxType;
	}
	public void setTaxType(Long taxType) {
		this.taxType = taxType;
	}

	public List<String> getHwsdeadlineList() {
		return hwsdeadlineList;
	}

	public void setHwsdeadlineList(List<String> hwsdeadlineList) {
		this.hwsdeadlineList = hwsdeadlineList;
	}

	/**
	 * Returns the caller's list itself, so changes made through it show up in this object. The
	 * pairs cannot be reassigned, but the Date objects inside them can still be changed.
	 */
	public List<ImmutablePair<Date, Date>> getPeriodList() {
		return periodList;
	}

	public void setPeriodList(List<ImmutablePair<Date, Date>> periodList) {
		this.periodList = periodList;
	}

	private String templateid;

	public String getTemplateid() {
		return templateid;
	}

	public void setTemplateid(String templateid) {
		this.templateid = templateid;
	}
}
