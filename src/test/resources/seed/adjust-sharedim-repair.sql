-- Seed for: task kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustShareDimMemberRepairUpTask
-- Model 20001 has the system Account dimension and the custom UD1 (column dim1). Adjust rows on a
-- shared ('3') member move to the own member of the same number; A2 has none and goes NULL.
-- Model 20002 is left alone.
delete from t_bcm_model where fid in (20001, 20002);
delete from t_bcm_dimension where fid in (20011, 20012);
delete from t_bcm_structofaccount where fid between 20021 and 20029;
delete from t_bcm_structofdefined where fid between 20031 and 20039;
delete from t_bcm_rptadjustdata where fid between 20041 and 20049;
delete from t_bcm_rptadjust where fid between 20051 and 20059;
insert into t_bcm_model (fid, fnumber) values (20001, 'TSK20001');
insert into t_bcm_model (fid, fnumber) values (20002, 'TSK20002');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fshortnumber, fdseq, ffieldmapped) values (20011, 20001, 'Account', 'A', 1, 'account');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fshortnumber, fdseq, ffieldmapped) values (20012, 20001, 'UD1', 'U1', 2, 'dim1');
insert into t_bcm_structofaccount (fid, fmodelid, fnumber, fstoragetype) values (20021, 20001, 'A1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fnumber, fstoragetype) values (20022, 20001, 'A1', '3');
insert into t_bcm_structofaccount (fid, fmodelid, fnumber, fstoragetype) values (20023, 20001, 'A2', '3');
insert into t_bcm_structofaccount (fid, fmodelid, fnumber, fstoragetype) values (20024, 20002, 'A1', '3');
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fstoragetype) values (20031, 20001, 20012, 'U1', '1');
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fstoragetype) values (20032, 20001, 20012, 'U1', '3');
insert into t_bcm_rptadjustdata (fid, fmodelid, faccountid, fdim1) values (20041, 20001, 20022, 20032);
insert into t_bcm_rptadjustdata (fid, fmodelid, faccountid, fdim1) values (20042, 20001, 20023, 20031);
insert into t_bcm_rptadjustdata (fid, fmodelid, faccountid, fdim1) values (20043, 20002, 20024, 20032);
insert into t_bcm_rptadjust (fid, fmodelid, fdata, fspreadjson) values (20051, 20001, 'd', 's');
insert into t_bcm_rptadjust (fid, fmodelid, fdata, fspreadjson) values (20052, 20002, 'd', 's');
