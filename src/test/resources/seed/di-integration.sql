-- Model 85001 (DI85): Entity > E85 (CNY); Currency CNY; S85, FY85, M85; Account > A1, A2, A3; Process IRpt.
-- Scheme 85100 maps the source field ACCT to Account (1001 one-to-one to A1, 2001..2999 to A2,
-- like 3* to A3), and any ORG to Entity ("*": the member of the same number) Currency CNY and Process IRpt.
-- Its import table for FY85/M85 holds execution 85900: four rows, account 9999 mapped by no rule.
delete from t_bcm_model where fid = 85001;
delete from t_bcm_dimension where fid between 85010 and 85019;
delete from t_bcm_structofent where fid between 85020 and 85029;
delete from t_bcm_currencymembertree where fid between 85030 and 85039;
delete from t_bcm_scenemembertree where fid between 85040 and 85049;
delete from t_bcm_fymembertree where fid between 85050 and 85059;
delete from t_bcm_periodmembertree where fid between 85060 and 85069;
delete from t_bcm_structofaccount where fid between 85070 and 85079;
delete from t_bcm_processmembertree where fid between 85080 and 85089;
delete from t_bcm_isscheme where fid = 85100;
delete from t_bcm_isproduct where fid between 85090 and 85091;
delete from t_bcm_isschemeexecuterec where fid = 85900;
delete from t_di_isschemecollectlog where fexecuterec = 85900;
delete from t_bcm_isbaseentlist where fid between 85200 and 85209;
delete from t_bcm_isdimmap_isdimmapsrcentry where fid between 85300 and 85309;
delete from t_bcm_isdimmap_isdimmaptargentry where fid between 85300 and 85309;
delete from t_bcm_isdimmap where fid between 85300 and 85309;
delete from t_bcm_isgroupmap_isgroupsrcmapentry where fid between 85400 and 85499;
delete from t_bcm_isgroupmap_isgrouptargmapentry where fid between 85400 and 85499;
delete from t_bcm_isgroupmap where fid between 85400 and 85499;
delete from t_di_tableroute where fid = 85500;
delete from t_di_batchstatus where fexecuteid = 85900;
drop table if exists t_di_85100_1;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (85001, 'DI85', 'DI85', 'di model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (85010, 85001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (85011, 85001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (85012, 85001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (85013, 85001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (85014, 85001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (85015, 85001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (85016, 85001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85030, 85001, 85011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (85031, 85001, 85011, 'CNY', 'CNY', 85030, 'Currency!CNY', 2, 1, '1', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (85020, 85001, 85010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (85021, 85001, 85010, 'E85', 'E85', 85020, 'Entity!E85', 2, 1, '1', '1', 85031);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85040, 85001, 85012, 'S85', 'S85', 0, 'S85', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85050, 85001, 85013, 'FY85', 'FY85', 0, 'FY85', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85060, 85001, 85014, 'M85', 'M85', 0, 'M85', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85070, 85001, 85015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (85071, 85001, 85015, 'A1', 'A1', 85070, 'Account!A1', 2, 1, '1', '1'),
 (85072, 85001, 85015, 'A2', 'A2', 85070, 'Account!A2', 2, 2, '1', '1'),
 (85073, 85001, 85015, 'A3', 'A3', 85070, 'Account!A3', 2, 3, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (85080, 85001, 85016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (85081, 85001, 85016, 'IRpt', 'IRpt', 85080, 'Process!IRpt', 2, 1, '1', '1');
insert into t_bcm_isproduct (fid, fnumber) values (85090, 'DI'), (85091, 'NG');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fissrcid, fistargid, fsinglemetric, fenable) values (85100, 85001, 'DIS85', 85090, 85091, 'amount', '1');
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber) values (85200, 85100, 'ACCT'), (85201, 85100, 'ORG');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values
 (85300, 85100, 'M1', '1', 1), (85301, 85100, 'M2', '1', 2);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (85310, 85300, 1, 85200), (85311, 85301, 1, 85201);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values
 (85320, 85300, 1, 85015), (85321, 85301, 1, 85010), (85322, 85301, 2, 85011), (85323, 85301, 3, 85016);
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values (85400, 85100, 85300), (85401, 85100, 85300), (85402, 85100, 85300), (85403, 85100, 85301);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (85410, 85400, 1, 85200, '1001', 1), (85411, 85401, 1, 85200, '2001', 2), (85412, 85401, 2, 85200, '2999', 2),
 (85413, 85402, 1, 85200, '3*', 3), (85414, 85403, 1, 85201, '*', 1);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (85420, 85400, 1, 85015, 'A1'), (85421, 85401, 1, 85015, 'A2'), (85422, 85402, 1, 85015, 'A3'), (85423, 85403, 1, 85010, '*'),
 (85424, 85403, 2, 85011, 'CNY'), (85425, 85403, 3, 85016, 'IRpt');
insert into t_di_tableroute (fid, fscheme, fyear, fperiod, fimptable, fcomptable, forder) values (85500, 85100, 'FY85', 'M85', 't_di_85100_1', 't_di_85100_1_cp', 1);
create table t_di_85100_1 (fidnew bigint primary key, fexecuteid bigint, facct varchar(50), forg varchar(50), famount decimal(23,10));
insert into t_di_85100_1 values (85601, 85900, '1001', 'e85', 100), (85602, 85900, '2500', 'e85', 200),
 (85603, 85900, '3100', 'E85', 300), (85604, 85900, '9999', 'E85', 50);
-- The execution record of E85 for the scheme (queued), whose id the import rows carry.
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (85900, 85001, 85100, 85021, 85040, 85050, 85060, 85031, 0, 0);
insert into t_di_batchstatus (fid, fexecuteid, fmark, fbatchnumber, fstatus) values (85700, 85900, 'm85', 1, '0');
