/*
 * Holds the dimension, member and attribute numbers given to a function, plus an optional Formula
 * whose value the constructor resets to an empty string before keeping it.
 */
package kd.fi.bcm.business.formula.model;

/**
 * 函数参数封装
 * 
 */
public class AttrParam {
	private String dimNum;
	private String memberNum;
	private String atrrNum;
	private Formula f;

	public AttrParam(String dimNum, String memberNum, String atrrNum, Formula f) {
		this.dimNum = dimNum;
		this.memberNum = memberNum;
		this.atrrNum = atrrNum;
		// A null formula is stored as is; only a non-null one has its value cleared to "".
		if(null != f) {
			f.setValue("");
		}
		this.f = f;
	}

	public String getDimNum() {
		return dimNum;
	}

	public void setDimNum(String dimNum) {
		this.dimNum = dimNum;
	}

	public String getMemberNum() {
		return memberNum;
	}

	public void setMemberNum(String memberNum) {
		this.memberNum = memberNum;
	}

	public String getAtrrNum() {
		return atrrNum;
	}

	public void setAtrrNum(String atrrNum) {
		this.atrrNum = atrrNum;
	}

	public Formula getF() {
		return f;
	}

	public void setF(Formula f) {
		this.f = f;
	}
}
