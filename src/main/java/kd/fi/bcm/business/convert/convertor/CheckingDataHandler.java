/*
 * Static lookups for intercompany checking: the long numbers under which each org appears in a
 * model, the nearest parent that two long numbers share, and the currency of each long number in a
 * year and period. Orgs or long numbers that cannot be found are left out of the results instead
 * of being reported, so callers must expect some keys to be absent. The methods share no state,
 * and each one reads the model's member cache on its own.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org helpers of intercompany checking, whose data is converted into the currency of the nearest
 * parent two orgs share. Long numbers are paths of member numbers joined with "!".
 */
public class CheckingDataHandler {

    /**
     * Private, so the class is used only through its static methods.
     */
    private CheckingDataHandler() {
    }

    /**
     * The long number of the nearest parent two orgs share (the shorter one lifted to its parent
     * when one contains the other), as intercompany sheets find it.
     */
    public static String getTheSameParentLongNum(String longNumber1, String longNumber2) {
        // Delegates to IntrEntityHelper, so checking and intercompany sheets resolve the shared
        // parent in the same way.
        return IntrEntityHelper.getCommonParentEntity(longNumber1, longNumber2);
    }

    /** The long numbers of each org: of the org and of each place it is shared to. */
    public static HashMultimap<String, String> queryEntiyLongNumber(Set<String> orgNumbers, ICheckContext ctx) {
        // ctx.getModel().p1 is passed as the model id, and every lookup below works by the model
        // number found from it.
        String modelNum = MemberReader.findModelNumberById(ctx.getModel().p1);
        HashMultimap<String, String> result = HashMultimap.create();
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, orgNumber);
            // An unknown org is skipped, so its number has no key in the result.
            if (org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // A shared member resolves to its base node, so the base's long number and those of
            // all its shares are collected whichever node the number found; when getBaseTreeNode
            // is null, the node itself is the base.
            IDNumberTreeNode base = org.getBaseTreeNode() == null ? org : org.getBaseTreeNode();
            // HashMultimap keeps each long number once per org, even if a share repeats a path
            // already added.
            result.put(orgNumber, base.getLongNumber());
            for (IDNumberTreeNode share : base.getShareNodes()) {
                result.put(orgNumber, share.getLongNumber());
            }
        }
        return result;
    }

    /** The currency of each org (by long number) in the year and period. */
    public static Map<String, String> queryEntityCurrencyByLongNum(Collection<String> longNumbers, Long modelId,
                                                                   Long yearId, Long periodId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> result = new HashMap<>(longNumbers.size());
        for (String longNumber : longNumbers) {
            // The lookup is by long number in the Entity dimension; an unknown long number is left
            // out of the map.
            IDNumberTreeNode org = MemberReader.findMemberByLongNumber(modelNum, "Entity", longNumber);
            if (org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(org.getId(), yearId, periodId);
            // The currency number of the org-currency record for the year and period wins; when
            // there is no record, or the record has no currency number, the member's own currency
            // is stored, which may itself be null. Example: a record with currency.number CNY
            // gives CNY, and no record gives org.getCurrency().
            String currency = orgCurrency == null ? null : orgCurrency.getString("currency.number");
            result.put(longNumber, currency == null ? org.getCurrency() : currency);
        }
        return result;
    }
}
