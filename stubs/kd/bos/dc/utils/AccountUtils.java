// Stand-in for the platform's data center lookup: the one account is the one the request names.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }
}
