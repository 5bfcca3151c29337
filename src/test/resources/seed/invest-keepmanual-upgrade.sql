-- Seed for: upgrade kd.fi.bcm.business.upgrade.invest.InvestRuleKeepManualConfigUpgradeService
-- Model 40731 has an invest-only rule: its keep-manual setting is turned off; model 40732 (report rule) keeps it.
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,
    fparams clob, primary key (fmodelid, fnumber));
delete from t_bcm_bizruleentity where fid between 40721 and 40722;
delete from epbs_paramsetting where fmodelid between 40731 and 40732;
insert into t_bcm_bizruleentity (fid, fmodelid, fexecutetype) values (40721, 40731, '5');
insert into t_bcm_bizruleentity (fid, fmodelid, fexecutetype) values (40722, 40732, '1');
insert into epbs_paramsetting values (40731, 'isSupportRuleKeepManual', 'true');
insert into epbs_paramsetting values (40732, 'isSupportRuleKeepManual', 'true');
