-- Seed for: task kd.fi.bcm.business.erp.task.TwoTierERPTask
-- Model 20101: check setting 20111 is built on template T1, 20112 on T2; 20113 uses T1 in model 20102.
delete from t_bcm_chkformulasetting where fid between 20111 and 20113;
delete from t_bcm_chkformula_tmp where fid between 20111 and 20113;
delete from t_bcm_template where fid between 20121 and 20122;
insert into t_bcm_template (fid, fmodelid, fnumber) values (20121, 20101, 'T1');
insert into t_bcm_template (fid, fmodelid, fnumber) values (20122, 20101, 'T2');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname) values (20111, 20101, 'C1', 'Check one');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname) values (20112, 20101, 'C2', 'Check two');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname) values (20113, 20102, 'C3', 'Check three');
insert into t_bcm_chkformula_tmp (fentryid, fid, fseq, ffbasedataidid) values (20111, 20111, 1, 20121);
insert into t_bcm_chkformula_tmp (fentryid, fid, fseq, ffbasedataidid) values (20112, 20112, 1, 20122);
insert into t_bcm_chkformula_tmp (fentryid, fid, fseq, ffbasedataidid) values (20113, 20113, 1, 20121);
-- Check setting 20111 ranges over Entity: member 20151 (bound type '1', a dimension member) and property value PV1 (20161, bound type '2').
delete from t_bcm_chkformula_range where fid = 20111;
delete from t_bcm_dimension where fid = 20131;
delete from t_bcm_dpropertyvalue where fid = 20161;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fshortnumber, fmembermodel) values (20131, 20101, 'Entity', 'E', 'bcm_entitymembertree');
insert into t_bcm_dpropertyvalue (fid, fmodelid, fdimensionid, fnumber, fname) values (20161, 20101, 20131, 'PV1', 'Value one');
insert into t_bcm_chkformula_range (fentryid, fid, fseq, fdimensionid, fmembid, fmembbound, fmembboundtype) values (20141, 20111, 1, 20131, 20151, 10, '1');
insert into t_bcm_chkformula_range (fentryid, fid, fseq, fdimensionid, fmembid, fmembbound, fmembboundtype) values (20142, 20111, 2, 20131, 20161, 10, '2');
