/*
 * Service entry points that take loosely typed input and return a plain map or JSON. One reruns
 * the data fetch of chosen investment elimination papers through InvElimPaperGenerateService. The
 * other decodes share relation DTOs and saves them through InvShareRelaHelper.
 */
package kd.fi.bcm.business.invest.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.api.dto.InvShareRelaDTO;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The investment service of the calculation node (fi/bcm_calcnode InvestMsService) and of the
 * application (fi/bcm InvestMsService).
 */
public class InvestMsService {

    /**
     * Recalculates the papers (investPaperPks) of the org in model, scenario, year and period.
     * The answer holds success (papers recalculated), error (paper id to reason) and message.
     */
    public Map<String, Object> reCalculatePaperInvestPaperEntry(Map<String, Object> properties) {
        // The five keys are converted with LongUtil.toLong, and investPaperPks is cast to a
        // collection of ids as passed in.
        InvElimPaperGenerateService service = new InvElimPaperGenerateService(
                LongUtil.toLong(properties.get("model")), LongUtil.toLong(properties.get("scenario")),
                LongUtil.toLong(properties.get("year")), LongUtil.toLong(properties.get("period")),
                LongUtil.toLong(properties.get("org")), InvLimSheetLogConstant.Operation.SAVE);
        // Each flag is on only when its value is Boolean.TRUE itself; a missing key or a string
        // value turns that step off.
        Pair<Integer, Pair<List<String>, Map<Long, String>>> outcome = service.reCalculatePaperById(
                (Collection<Long>) properties.get("investPaperPks"),
                Boolean.TRUE.equals(properties.get("excuteCalculate")), Boolean.TRUE.equals(properties.get("excuteRule")));
        // A negative count from the service is reported as zero in both success and the message.
        int count = Math.max(outcome.p1, 0);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", count);
        // When the service gives no detail pair, the error entry is an empty map rather than null.
        result.put("error", outcome.p2 == null ? new HashMap<Long, String>(0) : outcome.p2.p2);
        // The localized text puts the count in place of %s, for example 3 for three recalculated
        // papers.
        result.put("message", String.format(ResManager.loadKDString("重新取数%s个底稿。", "InvestMsService_1",
                "fi-bcm-business", new Object[0]), count));
        return result;
    }

    /**
     * Saves the share relations (a JSON list of InvShareRelaDTO) through InvShareRelaHelper.save;
     * the answer is its InvResultDTO in JSON.
     */
    public String addInvShareRela(String param) throws IOException {
        // The JSON array is decoded into DTOs, saved in one call and the result encoded back to
        // JSON; an IOException from the JSON handling passes to the caller.
        return JSONUtils.toString(InvShareRelaHelper.save(Arrays.asList(JSONUtils.cast(param, InvShareRelaDTO[].class))));
    }
}
