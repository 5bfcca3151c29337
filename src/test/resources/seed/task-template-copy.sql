-- Task template T31 (31001) with two activities (31101 report with a template row and a message
-- row, 31102 period management), for its copy.
delete from t_bcm_tasktemplate where fid = 31001;
delete from t_bcm_tasktemplate_entryentity_act where fid = 31001;
delete from t_bcm_tasktplactivity where fid in (31101, 31102);
delete from t_bcm_tasktplactivity_entryentity_template where fid = 31101;
delete from t_bcm_tasktplactivity_entryentity_msg where fid = 31101;
insert into t_bcm_tasktemplate (fid, fnumber, fname, ftype, fenable) values (31001, 'T31', 'Month end', '1', '1');
insert into t_bcm_tasktemplate_entryentity_act (fentryid, fid, fseq, factivityid) values (31011, 31001, 1, 31101),
 (31012, 31001, 2, 31102);
insert into t_bcm_tasktplactivity (fid, ftasktemplateid, fnumber, fname, fseq, ftype, frelevantop, fisdependlast,
 fcycletable, fapplydetail, fapplymerge, fstage) values
 (31101, 31001, 'A1', 'Report', 1, '8', 'submit', '1', '0', '1', '0', 31201),
 (31102, 31001, 'A2', 'Periods', 2, '1', '', '0', '1', '0', '1', 0);
insert into t_bcm_tasktplactivity_entryentity_template (fentryid, fid, fseq) values (31111, 31101, 1);
insert into t_bcm_tasktplactivity_entryentity_msg (fentryid, fid, fseq) values (31121, 31101, 1);
