-- Seed for: task kd.fi.bcm.business.erp.task.BcmERPExecuteReceiveTask
-- Notice 20301 hands batch 20301 of tenant T20301 from model 20302 to model 20301; notice 20302
-- waits. The batch's check setting 20311 (SC1, its to-do row written by the test) is to update the
-- setting 20321 (TC1) of model 20301, whose org falls back to the root Entity member 20331.
delete from t_bcm_model where fid in (20301, 20302);
delete from t_bcm_dimension where fid = 20341;
delete from t_bcm_structofent where fmodelid = 20301;
delete from t_epbs_mc_scnotice where fid between 20301 and 20302;
delete from t_bcm_erpreceivemapping where fmodelid = 20301;
delete from t_bcm_chkformulasetting where fmodelid = 20301;
insert into t_bcm_model (fid, fnumber) values (20301, 'TSK20301');
insert into t_bcm_model (fid, fnumber) values (20302, 'TSK20302');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension)
  values (20341, 20301, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20331, 20301, 20341, 'Entity', 'Entity', 0, 'Entity', 1, 1, '1', '1');
insert into t_epbs_mc_scnotice (fid, fbatchid, fstatus) values (20301, 20301, '1');
insert into t_epbs_mc_scnotice (fid, fbatchid, fstatus) values (20302, 20302, '1');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fleftformula) values (20321, 20301, 'TC1', 'old');
insert into t_bcm_erpreceivemapping (fid, fmodelid, fstrategynumber, fentitynumber, fsrcid, fsrcnumber, ftarid, ftarnumber, foptype)
  values (20351, 20301, 'bcm_chk_setting', 'bcm_chkformulasetting', 20311, 'SC1', 20321, 'TC1', '2');
