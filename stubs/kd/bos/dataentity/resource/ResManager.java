// Stand-in for the platform's multilingual resource manager: it holds no translated resources, so
// each text is the one the caller gives, with its arguments filled in ({0}-style places, then
// %s-style ones through String.format).
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private ResManager() {
    }

    /**
     * Ignores resId and project, which the platform uses to load the text's translation for the
     * current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.indexOf('%') >= 0) {
            try {
                result = String.format(result, args);
            } catch (IllegalFormatException e) {
                // a text with a bare '%' keeps it as it is
            }
        }
        return result;
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(loadKDString(text, resId, project));
    }
}
