-- Merge control rows of model 60001 (seed merge-model.sql first) in S60/FY60/M60:
-- A60 calculated and merged, its parent P60 merged, B60 calculated but flow-locked (flowstatus C).
delete from t_bcm_mergecontrol where fmodelid = 60001;
delete from t_bcm_mergesetentity where fmodelid = 60001;
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fmergestatus, fcalculatestatus, fchkstatus, fflowstatus) values
 (60201, 60001, 60120, 60130, 60140, 'A60', 'CNY', 'C', 'C', 'C', 'A'),
 (60202, 60001, 60120, 60130, 60140, 'P60', 'CNY', 'C', 'C', 'C', 'A'),
 (60203, 60001, 60120, 60130, 60140, 'B60', 'USD', 'C', 'C', 'C', 'C');
