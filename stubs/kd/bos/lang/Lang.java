// Stand-in for the platform's language enum.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLangTag() {
        return locale.toLanguageTag();
    }

    /** The language of the current request, else the default. */
    public static Lang get() {
        RequestContext ctx = RequestContext.get();
        return ctx == null || ctx.getLang() == null ? defaultLang() : ctx.getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language of a name such as "zh_CN" or a tag such as "zh-CN"; null when none matches. */
    public static Lang from(String name) {
        if (name == null) {
            return null;
        }
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name) || lang.getLangTag().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return null;
    }
}
