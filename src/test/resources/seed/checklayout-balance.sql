-- Seed for: upgrade kd.fi.bcm.business.upgrade.CheckLayoutBalanceUpgradeService
-- Consolidation model 4101: layout 4111 lacks the balance column, 4121 has it, 4141 has no
-- columns. 4131 belongs to the report model 4102, which the upgrade leaves alone.
delete from t_bcm_model where fid in (4101, 4102);
delete from t_bcm_checkrptlot where fid between 4111 and 4141;
delete from t_bcm_checkrptlotentry where fid between 4111 and 4141;
insert into t_bcm_model (fid, fnumber, freporttype) values (4101, 'CLB4101', '1');
insert into t_bcm_model (fid, fnumber, freporttype) values (4102, 'CLB4102', '2');
insert into t_bcm_checkrptlot (fid, fmodelid) values (4111, 4101);
insert into t_bcm_checkrptlot (fid, fmodelid) values (4121, 4101);
insert into t_bcm_checkrptlot (fid, fmodelid) values (4131, 4102);
insert into t_bcm_checkrptlot (fid, fmodelid) values (4141, 4101);
insert into t_bcm_checkrptlotentry (fentryid, fid, fseq, fcolumnnumber) values (4112, 4111, 1, 'entryaccount');
insert into t_bcm_checkrptlotentry (fentryid, fid, fseq, fcolumnnumber) values (4122, 4121, 1, 'entrybalancemoney');
insert into t_bcm_checkrptlotentry (fentryid, fid, fseq, fcolumnnumber) values (4132, 4131, 1, 'entryaccount');
