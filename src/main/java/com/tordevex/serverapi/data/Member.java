/*
 * Plain bean of seven string fields, each null until its setter runs; getters return the stored
 * value unchanged and setters accept any value, including null, without validation.
 */
package com.tordevex.serverapi.data;

/**
 * A member of a cube dimension, or a measure.
 */
public class Member {

	/**
	 * Stays null until setName runs; Dimension inherits this field and declares no name of its
	 * own.
	 */
	private String name = null;
	private String aliasName = null;
	private String childFlag = null;
	private String chooseFlag = null;
	private String memberType = null;
	private String parentFlag = null;
	private String path = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getChildFlag() {
		return childFlag;
	}

	public void setChildFlag(String childFlag) {
		this.childFlag = childFlag;
	}

	public String getChooseFlag() {
		return chooseFlag;
	}

	public void setChooseFlag(String chooseFlag) {
		this.chooseFlag = chooseFlag;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	/**
	 * The accessor pair for parentFlag is spelled with a lowercase p after get and set, so callers
	 * must use exactly getparentFlag and setparentFlag.
	 */
	public String getparentFlag() {
		return parentFlag;
	}

	public void setparentFlag(String parentFlag) {
		this.parentFlag = parentFlag;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
