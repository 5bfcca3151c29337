-- Member permissions of non-administrators on model 50001 (seed adjust-model.sql runs first):
-- members without a record are read-write, except on Entity where they have none. User 93001
-- is in user group 93011, which may write ADJG and all below it; user 93002 may only read ADJC.
update t_bcm_dimension set fisuseddataperm = 1 where fmodelid = 50001;
update t_bcm_dimension set fisuseddataperm = 3 where fid = 50011;
delete from t_bcm_memberperm where fid between 93000 and 95999;
delete from t_bos_usergroupstaff where fid between 93000 and 95999;
insert into t_bos_usergroupstaff (fid, fuserid, fusergroupid) values (93021, 93001, 93011);
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype) values
  (93031, 50001, 50011, 'bcm_entitymembertree', 50131, 40, 1, '0', 93011, 'bos_usergroup'),
  (93032, 50001, 50011, 'bcm_entitymembertree', 50132, 10, 2, '0', 93002, 'bos_user');
