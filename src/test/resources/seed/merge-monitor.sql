-- Flow of A60 in model 60001 (seeds merge-model.sql, merge-flow.sql first): committed, returned, committed again.
insert into t_bcm_flowtask (fid, fbizid, fflowstepid, flaststep, flasttask, faction, factorid, ffinishtime, flockstage) values
 (60231, 60221, 60251, 0, 0, 'C', 1, TIMESTAMP '2026-01-10 10:00:00', 0),
 (60232, 60221, 60253, 60251, 60231, 'H', 1, TIMESTAMP '2026-01-11 10:00:00', 0),
 (60233, 60221, 60251, 0, 0, 'C', 1, TIMESTAMP '2026-01-12 10:00:00', 0);
update t_bcm_mergecontrol set fflowstatus = 'C', fflowtaskid = 60233 where fid = 60221;
