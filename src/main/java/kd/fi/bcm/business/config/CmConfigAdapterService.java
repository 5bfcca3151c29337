/*
 * Reads model configuration values through ParamSettingServiceHelper and turns them into booleans,
 * decimals or pairs of a value and its excepted organisations. Every read goes through getString,
 * so the stored text decides how it is read. Text that starts with "{" after trimming is parsed as
 * JSON and its children are used; anything else is taken as a plain value. toBool is the one rule
 * for truth, and every boolean getter shares it.
 */
package kd.fi.bcm.business.config;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * The configuration of consolidation models, read from the shared parameter settings (model 0 for
 * global items). A switch is stored as a plain value ("true"/"1") or as a JSON object whose
 * "config" child holds it; items with organisation exceptions list them in "entryentity" rows.
 */
public class CmConfigAdapterService {

    private static final String CONFIG = "config";
    private static final String ADJUST_CONTINUE_TYPE = "adjustContinueType";
    private static final String ADJUST_BALANCE = "adjustBalance";

    public String getString(Long modelId, String key) {
        return ParamSettingServiceHelper.getString(modelId, key);
    }

    public JSONObject getJSON(Long modelId, String key) {
        return ParamSettingServiceHelper.getJSON(modelId, key);
    }

    /**
     * The switch of the item: a JSON value gives its "config" child.
     */
    public boolean getBool(Long modelId, String key) {
        // A missing item counts as off.
        String text = getString(modelId, key);
        if (text == null) {
            return false;
        }
        text = text.trim();
        // The text is trimmed first, so JSON with leading blanks is still parsed; {"config":true}
        // gives true.
        if (text.startsWith("{")) {
            return toBool(JSON.parseObject(text).get(CONFIG));
        }
        return toBool(text);
    }

    public boolean getBool(Long modelId, String key, String childKey) {
        // This overload delegates to getBoolChildParam, so it reads childKey, not config.
        return getBoolChildParam(modelId, key, childKey);
    }

    public boolean getBoolChildParam(Long modelId, String key, String childKey) {
        JSONObject json = jsonOrNull(modelId, key);
        // A plain value, a missing item or a missing child all give false.
        return json != null && toBool(json.get(childKey));
    }

    /**
     * The item's value ("config") and the numbers of the organisations excepted from it.
     */
    public Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        JSONObject json = jsonOrNull(modelId, key);
        if (json == null) {
            // A plain value comes back as its text, with an empty exception set.
            return Pair.onePair(getString(modelId, key), new HashSet<>(0));
        }
        return Pair.onePair(json.get(CONFIG), exceptOrgs(json));
    }

    /**
     * CM004: whether it is on, and the organisations excepted.
     */
    public Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {
        Pair<Object, Set<String>> cfg = getCfgWithExpOrg(modelId, "CM004");
        // The config child goes through toBool, so true, 1 and "1" all turn CM004 on.
        return Pair.onePair(toBool(cfg.p1), cfg.p2);
    }

    /**
     * CM012: the status (open or not) a period starts with when it has no period record.
     */
    public boolean getCM012InitPeriodStatus(Long modelId) {
        // The params child of the CM012 JSON decides the status; a plain value gives false.
        return getBoolChildParam(modelId, "CM012", "params");
    }

    public String getAdjustContinueType(Long modelId) {
        return getString(modelId, ADJUST_CONTINUE_TYPE);
    }

    /**
     * The tolerated difference between debit and credit of an adjustment; zero when not set.
     */
    public BigDecimal getAdjustBalance(Long modelId) {
        String text = getString(modelId, ADJUST_BALANCE);
        // Blank or missing text gives zero. Any other text must be a decimal number or BigDecimal
        // throws NumberFormatException; " 0.01 " gives 0.01.
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    private JSONObject jsonOrNull(Long modelId, String key) {
        String text = getString(modelId, key);
        // JSON.parseObject runs only when the trimmed text starts with "{"; the original text,
        // blanks included, is what gets parsed.
        if (text == null || !text.trim().startsWith("{")) {
            return null;
        }
        return JSON.parseObject(text);
    }

    private static Set<String> exceptOrgs(JSONObject json) {
        Set<String> orgs = new HashSet<>(16);
        JSONArray rows = json.getJSONArray("entryentity");
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Rows without a number are skipped, and a repeated number is kept once by the
                // set.
                String number = row.getString("number");
                if (number != null) {
                    orgs.add(number);
                }
            }
        }
        return orgs;
    }

    private static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Only an int value of 1 counts as true: 2 is false, and 1.5 is true because intValue
            // truncates it to 1.
            return ((Number) value).intValue() == 1;
        }
        // Other values compare their trimmed text, so "TRUE" and " 1 " are true and "yes" is
        // false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
