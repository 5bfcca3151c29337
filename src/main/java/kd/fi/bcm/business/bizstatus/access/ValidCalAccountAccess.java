/*
 * Marks a combination whose account member has its iscaltype property set.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * A calculated account (iscaltype) is computed, not entered.
 */
public class ValidCalAccountAccess extends AbstractBizStatusAccess {

    public ValidCalAccountAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String account = comb.get(DimTypesEnum.ACCOUNT.getNumber());
        if (account == null) {
            return false;
        }
        IDNumberTreeNode node = getMember(DimTypesEnum.ACCOUNT.getNumber(), account);
        Object calType = node.getProperty("iscaltype");
        // iscaltype is accepted as a Boolean, a number or a string. For example, Boolean true,
        // Integer 1 and "true" are marked, while "TRUE", 0 and a missing property are not.
        return Boolean.TRUE.equals(calType) || "1".equals(String.valueOf(calType)) || "true".equals(String.valueOf(calType));
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode();
    }
}
