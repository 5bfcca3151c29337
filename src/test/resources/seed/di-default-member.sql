-- After di-integration.sql: scheme 85100 takes Process from a target-default mapping (85302), whose
-- default member IRpt is a row of the entry inside its target entry; the group map names no Process.
delete from t_bcm_isgroupmap_isgrouptargmapentry where fentryid = 85425;
delete from t_bcm_isdimmap_isdimmaptargentry where fentryid = 85323;
delete from t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval where fid = 85324;
delete from t_bcm_isdimmap_isdimmaptargentry where fid = 85302;
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values (85302, 85100, 'BP', '2', 3);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values (85324, 85302, 1, 85016);
insert into t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval (fentryid, fid, fseq, ftargetmemnum) values (85326, 85324, 1, 'IRpt');
