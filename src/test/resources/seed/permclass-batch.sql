-- Seed for: PermClassEntityHelper#getPermMapBatch; user 88901 holds read-only (2) on permission class 88101 of model 88001.
delete from t_bcm_auth_info where fid = 88201;
insert into t_bcm_auth_info (fid, fmodelid, fauthclassid, fusers, fusertype, fdata_auth) values (88201, 88001, 88101, 88901, 'bos_user', '2');
