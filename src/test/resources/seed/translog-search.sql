-- Seed for the transaction log search (TransactionLogESHelper#search): model TL1, users 82001 and
-- 82002, and log documents of the search server stand-in (t_es_doc) in the monthly oplog indices of
-- January, February and March 2025; 82002 has a log in January too.
delete from t_bcm_model where fid = 82101;
insert into t_bcm_model (fid, fnumber, freporttype) values (82101, 'TL1', '1');
delete from t_bos_user where fid in (82001, 82002);
insert into t_bos_user (fid, fnumber, fusername) values (82001, 'u1', 'u1'), (82002, 'u2', 'u2');
delete from t_es_doc where findex like 'bcm_oplog_tl1_%';
insert into t_es_doc values ('bcm_oplog_tl1_202501', 'a', '{"opUserId":82001,"userIP":"10.0.0.1","opCategory":1,"subSourceKey":"save","status":"1","startTime":"2025-01-10T08:00:00.000Z","endTime":"2025-01-10T08:00:02.000Z","cost":1500}');
insert into t_es_doc values ('bcm_oplog_tl1_202501', 'b', '{"opUserId":82002,"userIP":"10.0.0.2","opCategory":1,"subSourceKey":"save","status":"1","startTime":"2025-01-12T08:00:00.000Z"}');
insert into t_es_doc values ('bcm_oplog_tl1_202502', 'c', '{"opUserId":82001,"userIP":"10.0.0.1","opCategory":2,"subSourceKey":"merge","status":"0","startTime":"2025-02-03T09:30:00.000Z"}');
insert into t_es_doc values ('bcm_oplog_tl1_202503', 'd', '{"opUserId":82001,"userIP":"10.0.0.1","opCategory":1,"subSourceKey":"save","status":"1","startTime":"2025-03-01T09:30:00.000Z"}');
