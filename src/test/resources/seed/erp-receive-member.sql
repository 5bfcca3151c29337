-- Seed for: task kd.fi.bcm.business.erp.task.BcmERPExecuteReceiveTask, after the snapshot of erp-snapshot.sql
-- Tenant T20401 gets batch 20699 (the snapshot rows of model 20601) for model 20401: the Entity dimension
-- 20611 maps to 20441, the members G1, S1, S2 (20621-20623) update 20421-20423 under the root 20431, their scheme
-- 20625 maps to 20471, the my-company member 29011 to 29021, the
-- check setting 20641 updates 20461, the business rule 20691 updates 20465 (allocated to the process EIRpt 20443),
-- the report template 20671 updates 20466 and goes under the root template catalog 20467.
delete from t_epbs_mc_todolist where ftenant = 'T20401';
delete from t_bcm_erpreceivemapping where fmodelid = 20401;
delete from t_bcm_structofent where fmodelid = 20401;
delete from t_bcm_chkformulasetting where fmodelid = 20401;
delete from t_bcm_dpropertyvalue where fmodelid = 20401;
delete from t_bcm_checktmpl where fmodelid = 20401;
delete from t_bcm_checktmplcatalog where fmodelid = 20401;
delete from t_bcm_bizruleentity where fmodelid = 20401;
delete from t_bcm_processmembertree where fmodelid = 20401;
delete from t_bcm_bizrulealloprocess where fmodelid = 20401;
delete from t_bcm_template where fmodelid = 20401;
delete from t_bcm_templatecatalog where fmodelid = 20401;
insert into t_epbs_mc_todolist (fid, ftenant, fbatchid, fstrategynum, fentitynumber, fbizid, fremark, fdata)
  select fid, 'T20401', fbatchid, fstrategynum, fentitynumber, fbizid, fremark, fdata from t_epbs_mc_snapshot where fbatchid = 20699;
insert into t_bcm_model (fid, fnumber) values (20401, 'TSK20401');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension)
  values (20441, 20401, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
 (20442, 20401, 'Process', 'bcm_processmembertree', 2, 'process', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (20431, 20401, 20441, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
 (20421, 20401, 20441, 'G1T', 'old', 20431, 'Entity!G1T', 2, 1, '1', '1'),
 (20422, 20401, 20441, 'S1T', 'old', 20431, 'Entity!S1T', 2, 2, '1', '1'),
 (20423, 20401, 20441, 'S2T', 'old', 20431, 'Entity!S2T', 2, 3, '1', '1');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fleftformula) values (20461, 20401, 'CS1T', 'old');
insert into t_bcm_dpropertyvalue (fid, fmodelid, fnumber, fname) values (20462, 20401, 'PV1T', 'old');
insert into t_bcm_checktmpl (fid, fmodelid, fnumber, fname, fbalance) values (20463, 20401, 'CT1T', 'old', '0');
insert into t_bcm_checktmplcatalog (fid, fmodelid, fnumber, fparentid) values (20464, 20401, 'root', 0);
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fname, ftype, fcontent) values (20465, 20401, 'BR1T', 'old', '2', 'old');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, flongnumber, flevel) values (20443, 20401, 20442, 'EIRpt', 'Process!EIRpt', 2);
insert into t_bcm_template (fid, fmodelid, fnumber, fname) values (20466, 20401, 'RT1T', 'old');
insert into t_bcm_templatecatalog (fid, fmodelid, fnumber, fparentid) values (20467, 20401, 'root', 0);
insert into t_bcm_erpreceivemapping (fid, fmodelid, fstrategynumber, fentitynumber, fsrcid, fsrcnumber, ftarid, ftarnumber, ftarparentid, foptype) values
 (20451, 20401, 'bcm_dimension', 'bcm_dimension', 20611, 'Entity', 20441, 'Entity', 0, '1'),
 (20452, 20401, 'bcm_member', 'bcm_entitymembertree', 20621, 'G1', 20421, 'G1T', 20431, '2'),
 (20453, 20401, 'bcm_member', 'bcm_entitymembertree', 20622, 'S1', 20422, 'S1T', 20421, '2'),
 (20454, 20401, 'bcm_member', 'bcm_entitymembertree', 20623, 'S2', 20423, 'S2T', 20421, '2'),
 (20456, 20401, 'bcm_member', 'bcm_cslscheme', 20625, 'TempScheme1', 20471, 'TempScheme1', 20471, '1'),
 (29004, 20401, 'bcm_member', 'bcm_mycompanymembertree', 29011, 'MC1', 29021, 'MC1T', 0, '1'),
 (20455, 20401, 'bcm_chk_setting', 'bcm_chkformulasetting', 20641, 'CS1', 20461, 'CS1T', 0, '2'),
 (20457, 20401, 'bcm_custom_property', 'bcm_definedpropertyvalue#Entity', 20661, 'PV1', 20462, 'PV1T', 0, '2'),
 (20458, 20401, 'bcm_check_template', 'bcm_checktmpl', 20681, 'CT1', 20463, 'CT1T', 0, '2'),
 (20459, 20401, 'bcm_biz_rule', 'bcm_bizruleentityconfig', 20691, 'BR1', 20465, 'BR1T', 0, '2'),
 (20460, 20401, 'bcm_report_template', 'bcm_templateentity', 20671, 'RT1', 20466, 'RT1T', 0, '2');
