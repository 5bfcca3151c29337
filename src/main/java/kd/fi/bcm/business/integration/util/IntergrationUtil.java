/*
 * Static lookups over global parameters and account-book data used by the integration. getBook
 * searches the entity named by getAccountBookMetadataNumber, so changing that parameter changes
 * where the main book is found.
 */
package kd.fi.bcm.business.integration.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * General-ledger facts that the integration reads: whether the deployment takes its ledger from
 * the KG ledger (global parameter isXkEpm), the entity of the account books, and an org's main
 * book.
 */
public class IntergrationUtil {

    private static final String DEFAULT_BOOK_ENTITY = "gl_accountbook";
    /**
     * Account type of the main book's book type.
     */
    private static final String MAIN_BOOK_TYPE = "1";

    private IntergrationUtil() {
    }

    public static boolean isXkEpm() {
        return ConfigServiceHelper.getGlobalBoolParam("isXkEpm");
    }

    /**
     * The account book entity: the one named by global parameter AccountBookMetadataNumber, or
     * gl_accountbook.
     */
    public static String getAccountBookMetadataNumber() {
        String entity = ConfigServiceHelper.getStringParamNoModel("AccountBookMetadataNumber");
        // A missing or blank parameter falls back to gl_accountbook, and a set value is trimmed of
        // surrounding spaces.
        return entity == null || entity.trim().isEmpty() ? DEFAULT_BOOK_ENTITY : entity.trim();
    }

    /**
     * The ids of the integration rules (bcm_intergration_entity) of the template in the model that
     * apply to the org: its own rules and the rules kept for every org (org 0).
     */
    public static Set<String> getAcctByTemplateAndOrg(String templateId, String modelId, String orgId) {
        // All three ids must be decimal strings, or Long.valueOf throws NumberFormatException.
        QFilter filter = new QFilter("template", "=", Long.valueOf(templateId));
        filter.and(new QFilter("model", "=", Long.valueOf(modelId)));
        // The org test accepts the given org or org 0, so a rule kept for every org matches any
        // org in the template and model.
        filter.and(new QFilter("org", "=", Long.valueOf(orgId)).or(new QFilter("org", "=", 0L)));
        // Ids come back as strings; the set drops duplicates and is empty when no rule matches.
        Set<String> ids = new HashSet<>(16);
        for (DynamicObject rule : QueryServiceHelper.query("bcm_intergration_entity", "id", new QFilter[] { filter })) {
            ids.add(rule.getString("id"));
        }
        return ids;
    }

    /**
     * The main account book (id, number) of the org with this number, or null.
     */
    public static DynamicObject getBook(String orgNumber) {
        QFilter orgFilter = new QFilter("org.number", "=", orgNumber);
        QFilter mainFilter = new QFilter("bookstype.accounttype", "=", MAIN_BOOK_TYPE);
        // Both filters must hold, matching the org by number and the book type's account type "1".
        // queryOne gives null when no such book exists.
        return QueryServiceHelper.queryOne(getAccountBookMetadataNumber(), "id,number", new QFilter[] { orgFilter, mainFilter });
    }
}
