-- Merge control rows of model 60001 (seed merge-model.sql first) in S60/FY60/M60: A60's flow is
-- submitted (C), P60's is not (A); neither is archived.
delete from t_bcm_mergecontrol where fmodelid = 60001;
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fflowstatus, farchivestatus) values
 (60211, 60001, 60120, 60130, 60140, 'A60', 'CNY', 'C', 'B'),
 (60212, 60001, 60120, 60130, 60140, 'P60', 'CNY', 'A', 'B');
-- user 1 administers model 60001
delete from t_bcm_modelperm where fmodelid = 60001;
delete from t_bcm_modelperm_modelpermentry where fid = 60501;
insert into t_bcm_modelperm (fid, fmodelid) values (60501, 60001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (60502, 60501, 1);
