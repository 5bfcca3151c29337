/*
 * Adds only a message constructor. A handler of BizRuleException also catches this type, so code
 * that treats the two differently must catch this one first.
 */
package kd.fi.bcm.common.exception;

/**
 * An error found while reading a business rule script, shown to its author.
 */
public class ScriptAnalyzeException extends BizRuleException {

    private static final long serialVersionUID = 1L;

    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
