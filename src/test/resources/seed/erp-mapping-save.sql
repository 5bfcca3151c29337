-- Seed for: task kd.fi.bcm.business.erp.task.ErpMappingSaveTask
-- Batch 20201 of tenant T20201 has one check setting (20211, C1) to map into model 20201, which
-- holds an older check setting mapping (20221) and a business rule mapping (20222).
delete from t_epbs_mc_todolist where fid between 20201 and 20209;
delete from t_bcm_erpreceivemapping where fmodelid = 20201;
insert into t_epbs_mc_todolist (fid, ftenant, fbatchid, fstrategynum, fbizid, fremark)
  values (20201, 'T20201', 20201, 'bcm_chk_setting', 20211, '{"id":20211,"number":"C1","name":{"zh_CN":"C one"}}');
insert into t_bcm_erpreceivemapping (fid, fmodelid, fstrategynumber, fsrcid, foptype) values (20221, 20201, 'bcm_chk_setting', 20200, '1');
insert into t_bcm_erpreceivemapping (fid, fmodelid, fstrategynumber, fsrcid, foptype) values (20222, 20201, 'bcm_biz_rule', 20210, '1');
