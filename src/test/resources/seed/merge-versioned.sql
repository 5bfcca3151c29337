-- Model 70001 (seed calc-model.sql first): S71 is a versioned scenario quoting S70; user 1 administers the model.
delete from t_bcm_scenemembertree where fid = 70191;
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fisversioned, fscenequoteid) values
 (70191, 70001, 70012, 'S71', 'S71', 0, 'S71', 1, 2, '1', '1', '1', 70120);
delete from t_bcm_mergecontrol where fmodelid = 70001;
delete from t_bcm_modelperm where fmodelid = 70001;
delete from t_bcm_modelperm_modelpermentry where fid = 70501;
insert into t_bcm_modelperm (fid, fmodelid) values (70501, 70001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (70502, 70501, 1);
