-- Check formulas of model 70001 (after calc-model.sql), on R1 = 120.5: 70301 = 120 within 1,
-- 70302 > 200, 70303 = 120 within 0.4, 70304 >= 121 within 1.
delete from t_bcm_chkformulasetting where fid between 70301 and 70309;
delete from t_bcm_chkreport where fmodel = 70001;
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname, fleftformula, frightformula, fcomparetype, fstatus, fallowamount) values
 (70301, 70001, 'CHK70301', 'R1 is 120', 'V("A.R1")', '120', '=', '1', 1),
 (70302, 70001, 'CHK70302', 'R1 over 200', 'V("A.R1")', '200', '>', '1', 0),
 (70303, 70001, 'CHK70303', 'R1 is 120 exactly', 'V("A.R1")', '120', '=', '1', 0.4),
 (70304, 70001, 'CHK70304', 'R1 at least 121', 'V("A.R1")', '121', '>=', '1', 1);
