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
