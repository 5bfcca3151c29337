-- Check templates of model 70001 (after calc-model.sql) and when they apply: 70401 in FY70/M70,
-- 70402 not in FY70/M70, 70403 only in another period, 70404 always, 70405 from FY70 on.
delete from t_bcm_checktmpl where fid between 70401 and 70409;
delete from t_bcm_checktmpl_effective where fid between 70401 and 70409;
insert into t_bcm_checktmpl (fid, fmodelid, fnumber, fisenable) values
 (70401, 70001, 'CT70401', '1'), (70402, 70001, 'CT70402', '1'), (70403, 70001, 'CT70403', '1'),
 (70404, 70001, 'CT70404', '1'), (70405, 70001, 'CT70405', '1');
insert into t_bcm_checktmpl_effective (fentryid, fid, fseq, feffectiveyearid, feffectiveperiodid, fapplytype, fyearscope) values
 (70411, 70401, 1, 70130, 70140, '1', '2'),
 (70412, 70402, 1, 70130, 70140, '2', '2'),
 (70413, 70403, 1, 70130, 70141, '1', '2'),
 (70415, 70405, 1, 70130, 70140, '1', '4');
