-- After di-integration.sql (model DI85), which removes account A11 again. Extended model EM85 over Account holds the
-- amount AMT (numext1) and the text NOTE (textext1). Scheme 85930 (DIX85, DI_ISC_EX -> NG) maps ACCT to Account (1001 to
-- A1, 1011 to A11, 9999 to IGNORE, any other to the default A3), NOTE and AMOUNT to the extended fields; Entity, Currency,
-- Process, Scenario, Year, Period and the audit trail (a dimension added here) take the defaults E85, CNY, IRpt, S85, FY85, M85
-- and EntityInput. Its import table for FY85/M85
-- holds execution 85936 of E85: two rows of A1 with note 10 (100 and 20), one of A11 with note 0 (7), one of 9999 (50)
-- and one of 5000 (30).
delete from t_bcm_audittrialmembertree where fid between 85918 and 85919;
delete from t_bcm_structofextend where fid between 85920 and 85922;
delete from t_bcm_extendsmodel where fid = 85925;
delete from t_bcm_extmodelfield where fid between 85926 and 85927;
delete from t_bcm_extmodeldim where fid = 85928;
delete from t_bcm_isproduct where fid = 85093;
delete from t_bcm_isscheme where fid = 85930;
delete from t_bcm_isbaseentlist where fid between 85931 and 85933;
delete from t_bcm_isdimmap_isdimmapsrcentry where fid between 85940 and 85943;
delete from t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval where fid between 85959 and 85969;
delete from t_bcm_isdimmap_isdimmaptargentry where fid between 85940 and 85943;
delete from t_bcm_isdimmap where fid between 85940 and 85943;
delete from t_bcm_isgroupmap_isgroupsrcmapentry where fid between 85950 and 85955;
delete from t_bcm_isgroupmap_isgrouptargmapentry where fid between 85950 and 85955;
delete from t_bcm_isgroupmap where fid between 85950 and 85955;
delete from t_di_tableroute where fid = 85934;
delete from t_bcm_isschemeexecuterec where fid = 85936;
delete from t_di_isschemecollectlog where fexecuterec = 85936;
delete from t_bcm_extenddata where fmodelnumber = 'DI85';
delete from t_bcm_extdatalock where fmodelid = 85001;
create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20), props varchar(4000), primary key(cube, measure));
delete from olap_measure where cube = 'DI85' and measure = 'FLock';
drop table if exists t_di_85930_1;
drop table if exists t_di_85930_1_cp;
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85074, 85001, 85015, 'A11', 'A11', 85070, 'Account!A11', 2, 4, '1', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (85017, 85001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 8);
-- The member mapping rows name their target field through a dimension record of that number (of no model).
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname) values (85018, 0, 'NOTE', 'NOTE'), (85019, 0, 'AMT', 'AMT');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85918, 85001, 85017, 'AuditTrail', 'AuditTrail', 0, 'AuditTrail', 1, 1, '0', '1'),
 (85919, 85001, 85017, 'EntityInput', 'EntityInput', 85918, 'AuditTrail!EntityInput', 2, 1, '1', '1');
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype) values
 (85920, 85001, 'EG85', 'loans', 0, 'EG85', '', '', '1'),
 (85921, 85001, 'AMT', 'amount', 85920, 'EG85!AMT', '1', 'numext1', '1'),
 (85922, 85001, 'NOTE', 'note', 85920, 'EG85!NOTE', '3', 'textext1', '1');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable) values (85925, 85001, 'EM85', 'loans', 85920, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (85926, 85925, 85921, 1), (85927, 85925, 85922, 2);
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence) values (85928, 85925, 85015, 1);
insert into t_bcm_isproduct (fid, fnumber) values (85093, 'DI_ISC_EX');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fissrcid, fistargid, fextendsmodel, fenable) values (85930, 85001, 'DIX85', 85093, 85091, 85925, '1');
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber) values (85931, 85930, 'ACCT'), (85932, 85930, 'NOTE'), (85933, 85930, 'AMOUNT');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values
 (85940, 85930, 'ACC', '1', 1), (85941, 85930, 'NOTE', '1', 2), (85942, 85930, 'AMT', '1', 3), (85943, 85930, 'DEF', '2', 4);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (85944, 85940, 1, 85931), (85945, 85941, 1, 85932), (85946, 85942, 1, 85933);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid, ftagdimtype) values
 (85960, 85940, 1, 85015, 'bcm_dimension'), (85961, 85941, 1, 85922, 'bcm_structofextend'), (85962, 85942, 1, 85921, 'bcm_structofextend'),
 (85963, 85943, 1, 85010, 'bcm_dimension'), (85964, 85943, 2, 85011, 'bcm_dimension'), (85965, 85943, 3, 85016, 'bcm_dimension'),
 (85966, 85943, 4, 85012, 'bcm_dimension'), (85967, 85943, 5, 85013, 'bcm_dimension'), (85968, 85943, 6, 85014, 'bcm_dimension'),
 (85969, 85943, 7, 85015, 'bcm_dimension'), (85959, 85943, 8, 85017, 'bcm_dimension');
insert into t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval (fentryid, fid, fseq, ftargetmemnum) values
 (85970, 85963, 1, 'E85'), (85971, 85964, 1, 'CNY'), (85972, 85965, 1, 'IRpt'), (85973, 85966, 1, 'S85'), (85974, 85967, 1, 'FY85'),
 (85975, 85968, 1, 'M85'), (85976, 85969, 1, 'A3'), (85977, 85959, 1, 'EntityInput');
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values
 (85950, 85930, 85940), (85951, 85930, 85940), (85952, 85930, 85940), (85953, 85930, 85941), (85954, 85930, 85942);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (85980, 85950, 1, 85931, '1001', 1), (85981, 85951, 1, 85931, '1011', 1), (85982, 85952, 1, 85931, '9999', 1),
 (85983, 85953, 1, 85932, '*', 1), (85984, 85954, 1, 85933, '*', 1);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (85985, 85950, 1, 85015, 'A1'), (85986, 85951, 1, 85015, 'A11'), (85987, 85952, 1, 85015, 'IGNORE'),
 (85988, 85953, 1, 85018, '*'), (85989, 85954, 1, 85019, '*');
insert into t_di_tableroute (fid, fscheme, fyear, fperiod, fimptable, fcomptable, forder) values (85934, 85930, 'FY85', 'M85', 't_di_85930_1', 't_di_85930_1_cp', 1);
create table t_di_85930_1 (fidnew bigint primary key, fexecuteid bigint, facct varchar(50), fnote varchar(50), famount decimal(23,10));
insert into t_di_85930_1 values (85937, 85936, '1001', '10', 100), (85938, 85936, '1001', '10', 20), (85939, 85936, '1011', '0', 7),
 (85947, 85936, '9999', 'x', 50), (85948, 85936, '5000', 'y', 30);
create table t_di_85930_1_cp (fidnew bigint primary key, facct_s varchar(100), fnote_s varchar(100), famount_s varchar(100), fentity_t varchar(100), fcurrency_t varchar(100),
 fscenario_t varchar(100), faudittrail_t varchar(100), fyear_t varchar(100), fperiod_t varchar(100), faccount_t varchar(100), fprocess_t varchar(100),
 famt_sum decimal(23,10), fnote_sum varchar(100), ftraceid bigint, fexecuteid bigint, fimpid bigint, fmsg varchar(2000),
 fmatchingstatus char(1), folapstatus char(1));
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (85936, 85001, 85930, 85021, 85040, 85050, 85060, 85031, 0, 0);
