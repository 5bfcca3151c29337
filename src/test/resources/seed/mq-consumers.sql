-- Seed for the MQ consumer tests (ids 30000-30999): model MQ30 (30001) with its entity tree
-- (Entity > E30), a template (30200), kept data origins, a formula log and stored message bodies.
delete from t_bcm_model where fid = 30001;
delete from t_bcm_dimension where fid = 30010;
delete from t_bcm_structofent where fmodelid = 30001;
delete from t_bcm_template where fid = 30200;
delete from t_bcm_papertemplate where fid = 30210;
delete from t_bcm_isdatatrace_from where fmodelid = 30001;
delete from t_bcm_isdatatracefromex where fmodelid = 30001;
delete from t_bcm_datacollectlog where fmodelid = 30001;
delete from t_bcm_adjustoper_log where fmodelid = 30001;
delete from t_bcm_traceoplog where ftraceid like 'mq30%';
delete from t_bcm_savemessagebody where fid between 30500 and 30509;
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (30001, 'MQ30', 'MQ30', 'mq model');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (30010, 30001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (30100, 30001, 30010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
 (30101, 30001, 30010, 'E30', 'E30', 30100, 'Entity!E30', 2, 1, '1', '1');
insert into t_bcm_template (fid, fmodelid, fnumber) values (30200, 30001, 'T30');
-- an investment paper template on extended model 30050
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fextdimidid) values (30210, 30001, 'PT30', 30050);
-- data origins: k1 of an older save (replaced), k0 (deleted as zero), k9 (kept)
insert into t_bcm_isdatatrace_from (fid, fmodelid, fyearnumber, fperiodnumber, fsaveid, fsearchkey, fdatafrom) values
 (30300, 30001, 'FY30', 'M01', 1, 'k1', 'old'), (30301, 30001, 'FY30', 'M01', 1, 'k0', 'old'),
 (30302, 30001, 'FY30', 'M01', 1, 'k9', 'old');
insert into t_bcm_isdatatracefromex (fid, fmodelid, fextendsmodelid, fyearnumber, fperiodnumber, fexeid, fsearchkey, fdatafrom) values
 (30310, 30001, 30050, 'FY30', 'M01', 1, 'k1', 'old'), (30311, 30001, 30050, 'FY30', 'M01', 1, 'k0', 'old'),
 (30312, 30001, 30050, 'FY30', 'M01', 1, 'k9', 'old');
-- formula logs of E30 on template 30200 (replaced on a delete run) and 30201 (kept)
insert into t_bcm_datacollectlog (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgid, ftemplateid, flogtype, fdims) values
 (30400, 30001, 30020, 30021, 30022, 30101, 30200, '3', 'old'),
 (30401, 30001, 30020, 30021, 30022, 30101, 30201, '3', 'other');
-- message bodies kept in the store: a trace log, and one the consumer can't take
insert into t_bcm_savemessagebody (fid, fmessageinform) values
 (30500, '{"username":"u30","opname":"stored","traceid":"mq30-stored"}'),
 (30501, '{"modelId":30001}');
