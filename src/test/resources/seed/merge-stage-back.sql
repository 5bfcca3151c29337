-- Stage 60291 of model 60001 (seeds merge-model.sql, merge-flow.sql first): P60 and A60, both CNY,
-- have committed it at step S1.
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fmergestatus, fcalculatestatus, fchkstatus, fflowstatus, farchivestatus) values
 (60222, 60001, 60120, 60130, 60140, 'P60', 'CNY', 'C', 'C', 'C', 'A', 'B');
insert into t_bcm_flowtask (fid, fbizid, fflowstepid, flaststep, flasttask, faction, flockstage) values
 (60281, 60221, 60251, 0, 0, 'C', 60291), (60282, 60222, 60251, 0, 0, 'C', 60291);
delete from t_bcm_stagecontrolstatus where fmergecontrolid in (60221, 60222);
insert into t_bcm_stagecontrolstatus (fid, fmodelid, fmergecontrolid, flockstageid, fflowtaskid, fflowstatus) values
 (60285, 60001, 60221, 60291, 60281, 'C'), (60286, 60001, 60222, 60291, 60282, 'C');
