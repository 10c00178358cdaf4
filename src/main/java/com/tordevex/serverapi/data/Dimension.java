/*
 * Mutable holder that adds dimension type, purview, sub-manager, ID and a list of next members to
 * the name, alias and flags it inherits from Member. Each getter returns the stored reference and
 * each setter replaces it without checks, so every field reads null until set.
 */
package com.tordevex.serverapi.data;

import java.util.Vector;

/**
 * The top member of a cube dimension.
 */
public class Dimension extends Member {

	private String dimType = null;
	private String dimPurview = null;
	private String subManager = null;
	private String ID = null;
	private Vector nextMembers = null;

	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public String getDimPurview() {
		return dimPurview;
	}

	public void setDimPurview(String dimPurview) {
		this.dimPurview = dimPurview;
	}

	public String getSubManager() {
		return subManager;
	}

	public void setSubManager(String subManager) {
		this.subManager = subManager;
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	/**
	 * @return Vector of Member, the measures of an Accounts dimension
	 */
	public Vector getNextMembers() {
		// Returns the held Vector itself, so edits made by the caller change this dimension's
		// list.
		return nextMembers;
	}

	public void setNextMembers(Vector nextMembers) {
		this.nextMembers = nextMembers;
	}
}
