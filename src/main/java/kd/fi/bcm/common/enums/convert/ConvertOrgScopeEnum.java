/*
 * Codes the translation scope: "1" covers only the direct children of the merge node, and "2"
 * covers every organisation beneath it.
 */
package kd.fi.bcm.common.enums.convert;

/**
 * Which organisations below a merge node are translated, by the code stored as the scope.
 */
public enum ConvertOrgScopeEnum {

    DIRECT_SUB_ORG("1"),
    ALL_SUB_ORG("2");

    private final String scope;

    ConvertOrgScopeEnum(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}
