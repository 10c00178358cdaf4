/*
 * Mutable record of a report or catalog entry whose int ids start at -1, whose weight starts at 0
 * and whose strings start at null, except date. The three-argument constructor fills only the
 * permission fields; id, name, parent catalog and type come from setters. Date and weight have
 * getters but no setters, and as private fields they never change after construction.
 */
package com.tordevex.serverapi.data;

/**
 * A report or catalog, with the permission of one user (P) or role (R) on it.
 */
public class Report {

	private int purviewID = -1;
	private String purviewType = null;
	private String oppurview = null;
	private int id = -1;
	private String name = null;
	private int parentCatalogID = -1;
	private String reportType = null;
	private String date = "";
	private int weight = 0;

	public Report() {
	}

	/**
	 * Sets only purviewID, purviewType and oppurview; id and parentCatalogID stay -1 and name and
	 * reportType stay null until their setters run.
	 */
	public Report(int purviewID, String purviewType, String oppurview) {
		this.purviewID = purviewID;
		this.purviewType = purviewType;
		this.oppurview = oppurview;
	}

	public int getPurviewID() {
		return purviewID;
	}

	public void setPurviewID(int purviewID) {
		this.purviewID = purviewID;
	}

	public String getPurviewType() {
		return purviewType;
	}

	public void setPurviewType(String purviewType) {
		this.purviewType = purviewType;
	}

	public String getOppurview() {
		return oppurview;
	}

	public void setOppurview(String oppurview) {
		this.oppurview = oppurview;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentCatalogID() {
		return parentCatalogID;
	}

	public void setParentCatalogID(int parentCatalogID) {
		this.parentCatalogID = parentCatalogID;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getDate() {
		return date;
	}

	public int getWeight() {
		return weight;
	}
}
