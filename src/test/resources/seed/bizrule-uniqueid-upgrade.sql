-- Seed for: upgrade kd.fi.bcm.business.upgrade.BizRulelUniqueIdService
-- Consolidation model 81001 has three rule configurations to number; report model 81002's one
-- keeps its number.
delete from t_bcm_model where fid in (81001, 81002);
delete from t_bcm_bizruleentity where fid between 81011 and 81014;
insert into t_bcm_model (fid, fnumber, freporttype) values (81001, 'UQ1', '1');
insert into t_bcm_model (fid, fnumber, freporttype) values (81002, 'UQ2', '2');
insert into t_bcm_bizruleentity (fid, fmodelid, funiqueid) values (81011, 81001, 0);
insert into t_bcm_bizruleentity (fid, fmodelid, funiqueid) values (81012, 81001, 0);
insert into t_bcm_bizruleentity (fid, fmodelid, funiqueid) values (81013, 81001, 0);
insert into t_bcm_bizruleentity (fid, fmodelid, funiqueid) values (81014, 81002, 7);
