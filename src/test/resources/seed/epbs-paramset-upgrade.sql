-- Seed for: upgrade kd.fi.bcm.business.upgrade.epbs.EpbsParamSetUpgradeService
-- The items of consolidation model 40701 (a value, a JSON) and the global item move to the platform
-- settings; the item of report model 40702 doesn't, its old setting stays.
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,
    fparams clob, primary key (fmodelid, fnumber));
delete from t_bcm_model where fid between 40701 and 40702;
delete from t_bcm_configsetting where fid between 40711 and 40714;
delete from epbs_paramsetting where fmodelid between 40701 and 40702 or fnumber = 'UPG40714';
insert into t_bcm_model (fid, fnumber, freporttype) values (40701, 'PS1', '1');
insert into t_bcm_model (fid, fnumber, freporttype) values (40702, 'PS2', '2');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue, fjson) values (40711, 40701, 'CM001', '1', '');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue, fjson) values (40712, 40701, 'CM002', '', '{"a":1}');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue, fjson) values (40713, 40702, 'CM001', '1', '');
insert into t_bcm_configsetting (fid, fmodelid, fnumber, fvalue, fjson) values (40714, 0, 'UPG40714', 'x', '');
insert into epbs_paramsetting values (40702, 'CM001', 'old');
