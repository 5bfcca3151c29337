-- Base lists of integration schemes: scheme 23001 reads its middle library bcm_dsmddata (BcmBaseMappingUtil#doBcmBaseMap)
delete from t_bcm_isbaseentlist where fschemeid = 23001;
delete from t_bcm_isscheme where fid = 23001;
delete from t_bos_entityobject where fid = 23002;
insert into t_bos_entityobject (fid, fnumber, fname) values (23002, 'bcm_dsmddata', 'Middle data');
insert into t_bcm_isscheme (fid, fnumber, fmiddlelibid) values (23001, 'S23', 23002);
-- After calc-model.sql: scheme 23003 takes its source from model CM71 (data source type 2, its model configuration 23004)
delete from t_bcm_isbaseentlist where fschemeid = 23003;
delete from t_bcm_isscheme where fid = 23003;
delete from t_bcm_modelconfig where fid = 23004;
insert into t_bcm_modelconfig (fid, fmodelnum) values (23004, 'CM71');
insert into t_bcm_isscheme (fid, fnumber, fdatasrctype, fmodelconfigid) values (23003, 'S24', '2', 23004);
