/*
 * Describes one conversion path of an adjustment entry and renders it for messages. The org and
 * currency ids are set through setters, and setDimComb records one member id per dimension number;
 * queryDimMemNode turns a stored id into a member node through the model's thread-cached scheme,
 * and getShowMsg builds a readable line from the org, the two currencies and each stored dimension
 * member.
 */
package kd.fi.bcm.business.adjust.convert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The conversion of one adjustment entry: the org whose rates apply, the currencies converted
 * from and into, and the entry's member of each dimension.
 */
public class AdjustConvertPathNode {

    private Long cvtOrg;
    private Long srcCurrency;
    private Long tarCurrency;
    /**
     * Linked map keeps the order in which dimensions were added, which is the order getShowMsg
     * prints them; setting the same dimension number again replaces its member.
     */
    private final Map<String, Long> dimComb = new LinkedHashMap<>(16);

    public Long getCvtOrg() {
        return cvtOrg;
    }

    public void setCvtOrg(Long cvtOrg) {
        this.cvtOrg = cvtOrg;
    }

    public Long getSrcCurrency() {
        return srcCurrency;
    }

    public void setSrcCurrency(Long srcCurrency) {
        this.srcCurrency = srcCurrency;
    }

    public Long getTarCurrency() {
        return tarCurrency;
    }

    public void setTarCurrency(Long tarCurrency) {
        this.tarCurrency = tarCurrency;
    }

    public void setDimComb(String dimNumber, Long memberId) {
        dimComb.put(dimNumber, memberId);
    }

    /** The entry's member of a dimension, or the not-found node. */
    public IDNumberTreeNode queryDimMemNode(Long modelId, String dimNumber) {
        Dimension dimension = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(dimNumber);
        Long memberId = dimComb.get(dimNumber);
        // An unknown dimension number or one never set gives the not-found node rather than null,
        // which getShowMsg relies on when it calls getNumber on the result.
        if (dimension == null || memberId == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return MemberReader.findMemberById(modelId, dimension.getMembermodel(), memberId);
    }

    /** The entry as shown in messages: org and currencies, then each dimension's member. */
    public String getShowMsg(Long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        StringBuilder msg = new StringBuilder();
        // Example: org E1, currencies CNY to USD and one dimension Account with member A1 give "E1
        // CNY->USD Account:A1".
        msg.append(MemberReader.findEntityMemberById(modelNum, cvtOrg).getNumber()).append(' ')
                .append(MemberReader.findCurrencyMemberById(modelNum, srcCurrency).getNumber()).append("->")
                .append(MemberReader.findCurrencyMemberById(modelNum, tarCurrency).getNumber());
        for (String dimNumber : dimComb.keySet()) {
            msg.append(' ').append(dimNumber).append(':').append(queryDimMemNode(modelId, dimNumber).getNumber());
        }
        return msg.toString();
    }
}
