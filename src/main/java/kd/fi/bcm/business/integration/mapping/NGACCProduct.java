/*
 * Supplies the rows a general-ledger scheme's dimension list is seeded with, and marks its source
 * values as possible formulas.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/**
 * General-ledger source: the scheme's dimension list is seeded with org, book, account, period, currency and fetch type; its values can be ledger formulas.
 */
class NGACCProduct extends BaseEntListProduct {

    /**
     * Each row is {number, name, member entity}; NGACC2NGMappingProperty's pairs look up these
     * numbers, so renaming one stops that pair from being seeded.
     */
    @Override
    protected String[][] initPreData() {
        // Names are loaded through ResManager by resource key, and a new array is built on every
        // call.
        return new String[][] {
                { "Entity", ResManager.loadKDString("核算主体", "IProduct_14", "fi-bcm-business", new Object[0]), "bos_org" },
                { "AccountBook", ResManager.loadKDString("账簿", "IProduct_22", "fi-bcm-business", new Object[0]), "gl_accountbook" },
                { "AccountView", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bd_accountview" },
                { "Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bd_period" },
                { "Currency", ResManager.loadKDString("币种", "IProduct_5", "fi-bcm-business", new Object[0]), "bd_currency" },
                { "ChangeType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "bcm_fetchtype" }
        };
    }

    @Override
    public boolean hasExpr() {
        // Overrides the IProduct default of false, in line with the ledger formula service that
        // NGACC2NGMappingProperty lists.
        return true;
    }
}
