/*
 * Compiles a script with Rhino without running it and reports the first grammar error as a
 * localized text holding the line number and details, or an empty string when the script compiles.
 */
package kd.fi.bcm.common.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the grammar of a business rule script (JavaScript, as the rule engine runs it).
 */
public class BizRuleScriptAnalyzer {

    private final String script;

    public BizRuleScriptAnalyzer(String script) {
        this.script = script;
    }

    /** The grammar error of the script, empty when there is none. */
    public String checkValidate() {
        // A null or blank script counts as valid, and Rhino is not entered.
        if (script == null || script.trim().isEmpty()) {
            return "";
        }
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.compileString(script, "bizrule", 1, null);
            return "";
        } catch (EvaluatorException e) {
            // Only EvaluatorException becomes text; other exceptions from Rhino pass out of the
            // method.
            return String.format(ResManager.loadKDString("脚本第%1$s行语法错误：%2$s", "BizRuleScriptAnalyzer_0", "fi-bcm-common"),
                    e.lineNumber(), e.details());
        } finally {
            // Every Context.enter must be matched by an exit on the same thread, so the exit is in
            // finally and runs even when compiling throws.
            Context.exit();
        }
    }
}
