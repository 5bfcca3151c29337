-- Merge flow of model 60001 (seed merge-model.sql first): steps commit (type 1), approve (type 2),
-- reject (type 3). A60 is calculated in S60/FY60/M60, its flow not yet started (A).
delete from t_bcm_flowstep where fmodelid = 60001;
delete from t_bcm_flowtask where fbizid between 60221 and 60229;
insert into t_bcm_flowstep (fid, fmodelid, fnumber, fname, fsort, ftype, fflowstatus) values
 (60251, 60001, 'S1', 'commit', 1, '1', 'committed'), (60252, 60001, 'S2', 'approve', 2, '2', 'approved'),
 (60253, 60001, 'S3', 'reject', 3, '3', 'returned');
delete from t_bcm_mergecontrol where fmodelid = 60001;
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fmergestatus, fcalculatestatus, fchkstatus, fflowstatus, farchivestatus) values
 (60221, 60001, 60120, 60130, 60140, 'A60', 'CNY', 'C', 'C', 'C', 'A', 'B');
-- M60 runs through January; the model's change types hold the initial addition.
update t_bcm_periodmembertree set feffmonth = 1, feffday = 1, fexpmonth = 1, fexpday = 31 where fid = 60140;
delete from t_bcm_invchangetype where fmodelid = 60001;
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable) values (60260, 60001, 'initNewlyAdded', '1', 1, '1', '1');
-- user 1 administers model 60001
delete from t_bcm_modelperm where fmodelid = 60001;
delete from t_bcm_modelperm_modelpermentry where fid = 60501;
insert into t_bcm_modelperm (fid, fmodelid) values (60501, 60001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (60502, 60501, 1);
