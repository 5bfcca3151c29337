/*
 * Converts between resource strings, Lang-keyed maps and LocaleString objects, and reads the
 * languages enabled for the current account. getValue chains getTranslate and getName: it loads
 * the LocaleString for a resource id, rekeys it by Lang, then builds a new LocaleString keyed by
 * each Lang constant's name. getCurrentEnvEnableLang maps the account's language list to Lang
 * values.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;

/**
 * description: 获取动态语言
 **/
public class LanguageUtil {

    public static Map<Lang, String> getTranslate(String des, String resId, String projectNum){
        Map<Lang, String> langMap = Maps.newHashMapWithExpectedSize(4);
        LocaleString localeString = ResManager.getLocaleString(des, resId, projectNum);
        localeString.forEach((locId, desc) -> {
            langMap.put(Lang.from(locId),desc);
        });
        return langMap;
    }

    public static Object getName(String name, Map<Lang, String> trans){
        LocaleString ls_name = new LocaleString();
        trans.forEach((k,v)->{
            // Keys are the enum constant names from Lang.name(), not the original locale ids; the
            // name argument is not used.
            ls_name.put(k.name(), v);
        });
        return ls_name;
    }

    public static Object getValue(String des, String resId, String projectNum){
        Map<Lang, String> map = getTranslate(des, resId, projectNum);

        return getName(des, map);
    }

    public static LocaleString mapToLocaleString(Map<String, String> map) {
        // Null or empty input yields an empty LocaleString, never null.
        if (map == null || map.size() == 0) {
            return new LocaleString();
        }
        LocaleString ls = new LocaleString();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            ls.put(entry.getKey(), entry.getValue());
        }
        return ls;
    }

    /**
     * 获取系统语言设置
     */
    public static List<Language> getLanguageSetting() {
        // The tenant code and account id of the current request select the account whose language
        // list is read.
        String sessionId = RequestContext.get().getTenantCode();
        Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), sessionId);
        return LanguageService.getAllLanguage(currentCenter);
    }

    /**
     * 获取当前系统支持的语言环境 Lang
     */
    public static List<Lang> getCurrentEnvEnableLang(){
        List<Language> languageList = getLanguageSetting();
        // Any language whose number Lang.from turns into null is dropped, so the list holds only
        // non-null Lang values.
        return languageList.stream().map(lang -> Lang.from(lang.getNumber())).filter(Objects::nonNull).collect(Collectors.toList());
    }


}
