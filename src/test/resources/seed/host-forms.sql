-- Model 21001 (HF21), as the host's forms hand in its rows: Entity > P21 > A21, B21; S21/FY21, M1 and M2.
-- P21's investment relation A21 -> B21 0.6 in M1; in M2 an old one, B21 -> A21 0.3. User 1 may write P21.
delete from t_bcm_model where fid = 21001;
delete from t_bcm_dimension where fid between 21010 and 21019;
delete from t_bcm_structofent where fid between 21100 and 21109;
delete from t_bcm_scenemembertree where fid = 21120;
delete from t_bcm_fymembertree where fid = 21130;
delete from t_bcm_periodmembertree where fid between 21140 and 21141;
delete from t_bcm_memberperm where fid = 21622;
delete from t_bcm_invchangetype where fid = 21621;
delete from t_bcm_invrelation where fmodelid = 21001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (21001, 'HF21', 'HF21', 'host forms', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (21010, 21001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (21012, 21001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 2),
 (21013, 21001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 3),
 (21014, 21001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 4);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (21100, 21001, 21010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
 (21101, 21001, 21010, 'P21', 'P21 group', 21100, 'Entity!P21', 2, 1, '0', '1'),
 (21102, 21001, 21010, 'A21', 'A21', 21101, 'Entity!P21!A21', 3, 1, '1', '1'),
 (21103, 21001, 21010, 'B21', 'B21', 21101, 'Entity!P21!B21', 3, 2, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (21120, 21001, 21012, 'S21', 'S21', 0, 'S21', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (21130, 21001, 21013, 'FY21', 'FY21', 0, 'FY21', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (21140, 21001, 21014, 'M1', 'M1', 0, 'M1', 1, 1, '1', '1', '1', '1', '1', '31'), (21141, 21001, 21014, 'M2', 'M2', 0, 'M2', 1, 2, '1', '1', '2', '1', '2', '28');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values (21621, 21001, 'initNewlyAdded', 'new', '1', 1, '1', '1');
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype) values
 (21622, 21001, 21010, 'bcm_entitymembertree', 21101, 10, 1, '0', 1, 'bos_user');
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, fequvscale, fseq, finvrelatype, fsharecaseid) values
 (21601, 21001, 21120, 21130, 21140, 21101, 21102, 21103, 0.6, 1, '1', 21699),
 (21602, 21001, 21120, 21130, 21141, 21101, 21103, 21102, 0.3, 1, '1', 21699);
