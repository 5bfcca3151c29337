/*
 * Adds placeholder arguments to a multilingual text for an operation log description.
 * genObjectBridgeArgs turns any objects into the string array the constructor takes, and
 * genUnTransBridge wraps a finished text with an empty resource key and system type so that it is
 * shown as it is.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The description of an operation log entry: a text with its resource key, and the arguments of
 * its placeholders.
 */
public class OPDescMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the object is built without arguments; getArgs returns this array itself.
     */
    private final String[] args;

    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType) {
        this(description, resourceID, systemType, null);
    }

    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType, String[] args) {
        super(description, resourceID, systemType);
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    /** The arguments as texts. */
    public static String[] genObjectBridgeArgs(Object[] args) {
        // String.valueOf turns a null element into the text "null", so {1, null} gives {"1",
        // "null"}; a null array throws NullPointerException.
        String[] texts = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return texts;
    }

    /** A description that is not translated (no resource key), such as a stored message. */
    public static OPDescMultiLangEnumBridge genUnTransBridge(String text) {
        return new OPDescMultiLangEnumBridge(text, "", "", null);
    }
}
