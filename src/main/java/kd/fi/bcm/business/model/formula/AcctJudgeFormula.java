/*
 * Collects the account-fetching function calls found inside a parsed formula expression. The
 * constructor walks the expression tree through analysisFun, analysisBinaryOperation and
 * analysisUnaryOperation. Every function whose lowercased name contains the current account
 * keyword becomes a child formula in accts, marked incomplete. Context later set on the parent,
 * such as template, org and row/column values, is copied to each collected child. The keyword, and
 * whether the new account service is enabled, are cached in ThreadCache, so one lookup serves
 * every formula built on the same thread.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class AcctJudgeFormula extends FormulaModel {

	// 公式中包含的acct公式MODEL
	private List<AbstractFormula> accts;
	/**
	 * Text of each matched call already collected, so a call repeated in the formula yields only
	 * one child.
	 */
	private Set<String> formulastr;
	private Map<String, Object> inParams;
	/**
	 * Passed on to every nested AcctJudgeFormula; analyAcctAccount is run on each array-type
	 * child.
	 */
	private AccountCheckParser checkParser;
	private String resultString;
	private ExpressStatus resultStatus;

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	public ExpressStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(ExpressStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

	public AcctJudgeFormula(String formulaStr, Expression e, Map<String, Object> inParams,
                            AccountCheckParser checkParser) {
		super(formulaStr);
		this.inParams = inParams;
		this.checkParser = checkParser;
		this.setParams(inParams);
		accts = new ArrayList<AbstractFormula>();
		formulastr = new HashSet<String>();
		// The root may be a function, binary or unary node; any other node type leaves accts empty
		// and sets the error message.
		if (e instanceof FunctionExpr) {
			analysisFun((FunctionExpr) e);
		} else if (e instanceof BinaryOperationExpr) {
			analysisBinaryOperation((BinaryOperationExpr) e);
		} else if (e instanceof UnaryOperationExpr) {
			analysisUnaryOperation((UnaryOperationExpr) e);
		} else {
			this.setMsg(ResManager.loadKDString("公式错误。", "AcctJudgeFormula_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Keyword matched against function names: "acctcf001" when the new account service is
	 * registered, else "acct"; it is cached per thread under "accttype".
	 */
	private String getAcctCfg() {
		if (ThreadCache.get("accttype") != null) {
			return ThreadCache.get("accttype").toString();
		}
		String type = "";
		if (this.isOpenNewAcct()) {
			type = "acctcf001";
		} else {
			type = "acct";
		}
		ThreadCache.put("accttype", type);
		return type;
	}

	/**
	 * True when bcm_formularegister holds an enabled AcctService row; the answer is cached per
	 * thread under "openNewAcct".
	 */
	static boolean isOpenNewAcct() {
		if (ThreadCache.get("openNewAcct") != null) {
			return (boolean) ThreadCache.get("openNewAcct");
		}
		boolean openNewAcct = QueryServiceHelper.exists("bcm_formularegister",
				new QFilter[] { QFilter.of("service = ? and isenable =?", "AcctService", "1") });
		ThreadCache.put("openNewAcct", openNewAcct);
		return openNewAcct;

	}

	private void analysisFun(FunctionExpr ex) {
		// Substring match on the lowercased name: with keyword "acct", both acct(...) and
		// acctcf(...) match, while abs(acct(...)) matches only through its parameter, because the
		// non-matching abs call is descended below.
		if (ex.getFuncionName().toLowerCase(Locale.ENGLISH).contains(getAcctCfg())) {
			if (formulastr.contains(ex.toString())) {
				return;
			}
			formulastr.add(ex.toString());
			AbstractFormula f = ParseFormula.analyFunctionType("=" + ex, inParams);

			// Array results are checked by the shared parser. On success their formula text is
			// parsed again into a nested AcctJudgeFormula, which replaces f and keeps the call
			// text as its original formula. A check message or a parse failure is copied to this
			// formula's message instead.
			if (f instanceof FormulaModelArray) {
				checkParser.analyAcctAccount(f);
				if (StringUtils.isNotEmpty(f.getMsg())) {
					this.setMsg(f.getMsg());
				} else {
					try {
						Expression e = ExcelFormulaPaserHelper.parse(f.getFormulaStr());
						f = new AcctJudgeFormula(f.getFormulaStr(), e, inParams, checkParser);
						f.setOriginalFormula(ex.toString());
					} catch (Exception e) {
						this.setMsg(
								ResManager.loadKDString("公式错误。", "AcctJudgeFormula_0", "fi-bcm-business", new Object[0]));
					}
				}

			}
			// Matched calls are not descended further; their own arguments are left to the child
			// formula.
			f.setComplete(false);
			accts.add(f);
			return;
		}
		for (Object o : ex.getParameters()) {
			if (o instanceof FunctionExpr) {
				analysisFun((FunctionExpr) o);
			} else if (o instanceof BinaryOperationExpr) {
				analysisBinaryOperation((BinaryOperationExpr) o);
			}
		}
	}

	private void analysisUnaryOperation(UnaryOperationExpr e) {
		if (e.getOperand() instanceof FunctionExpr) {
			analysisFun((FunctionExpr) e.getOperand());
		} else if (e.getOperand() instanceof BinaryOperationExpr) {

			analysisBinaryOperation((BinaryOperationExpr) e.getOperand());
		}
	}

	private void analysisBinaryOperation(BinaryOperationExpr be) {

		// The right operand is walked before the left, so for acct(a)+acct(b) accts ends up as
		// [acct(b), acct(a)].
		if (be.getRight() instanceof FunctionExpr) {
			analysisFun((FunctionExpr) be.getRight());
		} else if (be.getRight() instanceof BinaryOperationExpr) {

			analysisBinaryOperation((BinaryOperationExpr) be.getRight());

		}
		if (be.getLeft() instanceof FunctionExpr) {
			analysisFun((FunctionExpr) be.getLeft());
		} else if (be.getLeft() instanceof BinaryOperationExpr) {
			analysisBinaryOperation((BinaryOperationExpr) be.getLeft());
		}
	}

	@Override
	public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
	}

	@Override
	public List<Map<String, Object>> query() {
		return null;
	}

	/**
	 * 声明表样
	 */
	@Override
	public void setTempleId(long templeId) {
		// This setter and the ones below store the value on this formula and then copy it to every
		// child in accts.
		super.setTempleId(templeId);
		for (AbstractFormula acct : accts) {
			acct.setTempleId(templeId);
		}
	}

	/**
	 * 声明组织
	 */
	@Override
	public void setOrgMemberId(long orgMemberId) {
		super.setOrgMemberId(orgMemberId);
		for (AbstractFormula acct : accts) {
			acct.setOrgMemberId(orgMemberId);
		}
	}

	@Override
	public void setOrgMemberNum(String orgMemberNum) {
		super.setOrgMemberNum(orgMemberNum);
		for (AbstractFormula acct : accts) {
			acct.setOrgMemberNum(orgMemberNum);
		}
	}

	@Override
	public void setRowcols(String[] rowcols) {
		super.setRowcols(rowcols);
		for (AbstractFormula acct : accts) {
			acct.setRowcols(rowcols);
		}
	}

	@Override
	public void setRowcolMemNum(String[] rowcolMemNum) {
		super.setRowcolMemNum(rowcolMemNum);
		for (AbstractFormula acct : accts) {
			acct.setRowcolMemNum(rowcolMemNum);
		}
	}

	@Override
	public void getAccountItem(long accounttable, long orgid) {

	}

	@Override
	public String unParse() {

		return null;
	}

	public Map<String, Object> getInParams() {
		return inParams;
	}

	public List<AbstractFormula> getAccts() {
		return accts;
	}

}
