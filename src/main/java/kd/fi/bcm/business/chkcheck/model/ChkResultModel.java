/*
 * Carries the state of one check formula during a single run. The formula model and the left and
 * right expressions are fixed at construction. Expression statuses, per-process statuses, expanded
 * formulas, results and pass flags are filled in by callers in later stages. It holds no logic of
 * its own beyond delegating the set id to the formula model.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.Pair;

/**
 * 一条勾稽公式在一次检查中的计算单元：登记到计算服务的左右表达式、比较方式、流程币种，以及计算后的结果与判定。
 */
public class ChkResultModel {

    /**
     * Must be non-null, since getSetid dereferences it.
     */
    private final ChkFormulaModel ckm;
    private final String lformula;
    private final String rformula;
    /**
     * The overall left and right statuses stay null until the calculation step sets them.
     */
    private ExpressStatus lstatus;
    private ExpressStatus rstatus;
    /**
     * Final and returned directly by its getter, so callers add entries to the live map instead of
     * going through a setter.
     */
    private final Map<String, Pair<ExpressStatus, ExpressStatus>> processStatus = new HashMap<>(8);
    private String process;
    private String currency;
    /**
     * The full and expanded formulas and the left and right results are plain strings that stay
     * null until set.
     */
    private String fulllformula;
    private String fullrformula;
    private String lexpandformula;
    private String rexpandformula;
    private String leftresult;
    private String rightresult;
    /**
     * All flags default to false; pass and forcePass are stored independently, and nothing here
     * derives one from the other.
     */
    private boolean text;
    private boolean pass;
    private boolean forcePass;

    public ChkResultModel(ChkFormulaModel ckm, String lformula, String rformula) {
        this.ckm = ckm;
        this.lformula = lformula;
        this.rformula = rformula;
    }

    public ChkFormulaModel getCkm() {
        return ckm;
    }

    /**
     * 勾稽公式设置的id
     */
    public Long getSetid() {
        return ckm.getId();
    }

    public String getLformula() {
        return lformula;
    }

    public String getRformula() {
        return rformula;
    }

    public ExpressStatus getLstatus() {
        return lstatus;
    }

    public void setLstatus(ExpressStatus lstatus) {
        this.lstatus = lstatus;
    }

    public ExpressStatus getRstatus() {
        return rstatus;
    }

    public void setRstatus(ExpressStatus rstatus) {
        this.rstatus = rstatus;
    }

    /**
     * 各流程登记的左右表达式（流程编码 -> 左、右）
     */
    public Map<String, Pair<ExpressStatus, ExpressStatus>> getProcessStatus() {
        return processStatus;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFulllformula() {
        return fulllformula;
    }

    public void setFulllformula(String fulllformula) {
        this.fulllformula = fulllformula;
    }

    public String getFullrformula() {
        return fullrformula;
    }

    public void setFullrformula(String fullrformula) {
        this.fullrformula = fullrformula;
    }

    public String getLexpandformula() {
        return lexpandformula;
    }

    public void setLexpandformula(String lexpandformula) {
        this.lexpandformula = lexpandformula;
    }

    public String getRexpandformula() {
        return rexpandformula;
    }

    public void setRexpandformula(String rexpandformula) {
        this.rexpandformula = rexpandformula;
    }

    public String getLeftresult() {
        return leftresult;
    }

    public void setLeftresult(String leftresult) {
        this.leftresult = leftresult;
    }

    public String getRightresult() {
        return rightresult;
    }

    public void setRightresult(String rightresult) {
        this.rightresult = rightresult;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isForcePass() {
        return forcePass;
    }

    public void setForcePass(boolean forcePass) {
        this.forcePass = forcePass;
    }
}
