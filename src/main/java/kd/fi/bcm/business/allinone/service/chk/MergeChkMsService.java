/*
 * Rebuilds a calculation context from the JSON written by MergeChkCheckContext and runs the check
 * service on it. Member numbers go into the CalContext constructor, and member ids are attached as
 * properties. The currency id is looked up from the currency number in the model's cube. The
 * parent org id and the MERGE source type are then set before ChkCheckServiceHelper.check runs.
 */
package kd.fi.bcm.business.allinone.service.chk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;

/**
 * The calculation node's merge check service (fi/bcm_calcnode MergeChkMsService): the merge-level
 * check of an org in a currency, which sets the org's merge-control check status.
 */
public class MergeChkMsService {

    /** Checks the org of the context (a {@link MergeChkCheckContext}'s JSON) at the merge level. */
    public void executeMergeChk(String ctx) {
        JSONObject json = JSON.parseObject(ctx);
        // The model number serves as the cube name, both for the CalContext and for the currency
        // lookup below.
        String cube = json.getJSONObject("model").getString("number");
        String currency = json.getString("currencyNum");
        CalContext calContext = new CalContext(cube, json.getJSONObject("org").getString("number"),
                json.getJSONObject("fy").getString("number"), json.getJSONObject("period").getString("number"),
                json.getJSONObject("scenario").getString("number"), currency);
        calContext.setProperty(ICalContext.MODEL_ID, json.getJSONObject("model").getLong("id"));
        calContext.setProperty(ICalContext.ORG_ID, json.getJSONObject("org").getLong("id"));
        calContext.setProperty(ICalContext.YEAR_ID, json.getJSONObject("fy").getLong("id"));
        calContext.setProperty(ICalContext.PERIOD_ID, json.getJSONObject("period").getLong("id"));
        calContext.setProperty(ICalContext.SCENARIO_ID, json.getJSONObject("scenario").getLong("id"));
        // The JSON carries only a currency number, so its id is resolved through MemberReader in
        // the model's cube.
        calContext.setProperty(ICalContext.CURRENCY_ID, MemberReader.findCurrencyMemberByNum(cube, currency).getId());
        calContext.setProperty("orgparent", json.getJSONObject("parentOrg").getLong("id"));
        calContext.setProperty("chksourcetype", ChkSourceEnum.MERGE);
        ChkCheckServiceHelper.check(calContext);
    }
}
