/*
 * Holds the members of one merge check (model, org, year, period, scenario and parent org, each a
 * SimpleItem) plus a currency number. toString writes them as the JSON that
 * MergeChkMsService.executeMergeChk parses. Only the currency can change after construction, so
 * calling setCurrencyNum between toString calls renders the same check for several currencies.
 */
package kd.fi.bcm.business.allinone.service.chk;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * The merge check of an organisation under its parent in one model, year, period, scenario and
 * currency; handed to the check service as its JSON text (toString).
 */
public class MergeChkCheckContext {

    private final SimpleItem model;
    private final SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem scenario;
    private final SimpleItem parentOrg;
    private String currencyNum;

    public MergeChkCheckContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario,
            SimpleItem parentOrg, String currencyNum) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.parentOrg = parentOrg;
        this.currencyNum = currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    @Override
    public String toString() {
        // The LinkedHashMap keeps insertion order, so the JSON always lists the keys in the same
        // order. The reader looks them up by name.
        Map<String, Object> ctx = new LinkedHashMap<>(8);
        ctx.put("model", item(model));
        ctx.put("org", item(org));
        ctx.put("fy", item(fy));
        ctx.put("period", item(period));
        ctx.put("scenario", item(scenario));
        ctx.put("parentOrg", item(parentOrg));
        ctx.put("currencyNum", currencyNum);
        return JSON.toJSONString(ctx);
    }

    private static Map<String, Object> item(SimpleItem item) {
        // Each member is written as an object holding only "id" and "number", the two fields
        // MergeChkMsService reads. A null member is written as a JSON null.
        if (item == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>(2);
        map.put("id", item.id);
        map.put("number", item.number);
        return map;
    }
}
