/*
 * Stand-in for the platform's languages of an account (part of sign-in, not rebuilt): every
 * language the platform has is enabled.
 */
package kd.bos.login.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;

public final class LanguageService {

    private LanguageService() {
    }

    public static List<Language> getAllLanguage(Account account) {
        List<Language> languages = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            languages.add(new Language(lang.name()));
        }
        return languages;
    }
}
