-- Model 85001 (DI85): Entity > E85, E86 (CNY); Currency CNY; S85, FY85, M85; Account > A1, A2, A3; Process IRpt.
-- Scheme 85100 maps the source field ACCT to Account (1001 one-to-one to A1, 2001..2999 to A2,
-- like 3* to A3), and any ORG to Entity ("*": the member of the same number) Currency CNY and Process IRpt.
-- Its import table for FY85/M85 holds execution 85900: five rows, 2500 and 2600 both to A2, account 9999 mapped by no rule.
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
delete from t_bcm_memberperm where fid between 85510 and 85511;
delete from t_bcm_basecvtformula where fid = 85520;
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
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 85001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (85020, 85001, 85010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (85021, 85001, 85010, 'E85', 'E85', 85020, 'Entity!E85', 2, 1, '1', '1', 85031),
 (85022, 85001, 85010, 'E86', 'E86', 85020, 'Entity!E86', 2, 2, '1', '1', 85031);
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
-- User 1 may write the figures of E85 and E86.
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype)
 values (85510, 85001, 85010, 'bcm_entitymembertree', 85021, 10, 1, '0', 1, 'user'),
 (85511, 85001, 85010, 'bcm_entitymembertree', 85022, 10, 1, '0', 1, 'user');
-- The model's rates are kept on E85; nothing converts automatically.
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (85520, 85001, 0, 85021, '0');
insert into t_di_tableroute (fid, fscheme, fyear, fperiod, fimptable, fcomptable, forder) values (85500, 85100, 'FY85', 'M85', 't_di_85100_1', 't_di_85100_1_cp', 1);
create table t_di_85100_1 (fidnew bigint primary key, fexecuteid bigint, facct varchar(50), forg varchar(50), famount decimal(23,10));
insert into t_di_85100_1 values (85601, 85900, '1001', 'e85', 100), (85602, 85900, '2500', 'e85', 200),
 (85603, 85900, '3100', 'E85', 300), (85604, 85900, '9999', 'E85', 50), (85605, 85900, '2600', 'E85', 25);
-- The execution record of E85 for the scheme (queued), whose id the import rows carry.
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (85900, 85001, 85100, 85021, 85040, 85050, 85060, 85031, 0, 0);
insert into t_di_batchstatus (fid, fexecuteid, fmark, fbatchnumber, fstatus) values (85700, 85900, 'm85', 1, '0');
-- Scheme 85110 (MID85) integrates the middle library rows of source system 85530 into DI85: entity, currency,
-- fy and period map one-to-one (E85, CNY, FY85, M85); a combined mapping takes account 1001 to A1 and
-- 2001..2999 to A2, with the entity ("*": that of the row), CNY, IRpt and S85. Its execution records are 85910 (E85) and 85911 (E86, which no mapping names).
delete from t_ds_srcsys where fid = 85530;
delete from t_bcm_isscheme where fid = 85110;
delete from t_bcm_isproduct where fid = 85092;
delete from t_bcm_isbaseentlist where fid between 85210 and 85219;
delete from t_bcm_isdimmap_isdimmapsrcentry where fid between 85340 and 85349;
delete from t_bcm_isdimmap_isdimmaptargentry where fid between 85340 and 85349;
delete from t_bcm_isdimmap where fid between 85340 and 85349;
delete from t_bcm_issinglemap_issinglemapentry where fid between 85440 and 85449;
delete from t_bcm_issinglemap where fid between 85440 and 85449;
delete from t_bcm_isgroupmap_isgroupsrcmapentry where fid between 85450 and 85459;
delete from t_bcm_isgroupmap_isgrouptargmapentry where fid between 85450 and 85459;
delete from t_bcm_isgroupmap where fid between 85450 and 85459;
delete from t_bcm_dsmddata where fssid = 85530;
delete from t_bcm_isschemeexecuterec where fid between 85910 and 85911;
delete from t_bcm_isschemecollectlog where fexecuterec between 85910 and 85911;
insert into t_ds_srcsys (fid, fnumber) values (85530, 'SYS85');
insert into t_bcm_isproduct (fid, fnumber) values (85092, 'MIDLIB');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fissrcid, fistargid, fisschemeid, fenable) values (85110, 85001, 'MID85', 85092, 85091, 85530, '1');
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber) values
 (85210, 85110, 'entity'), (85211, 85110, 'currency'), (85212, 85110, 'fy'), (85213, 85110, 'period'), (85214, 85110, 'account');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values
 (85340, 85110, 'E', '1', 1), (85341, 85110, 'C', '1', 2), (85342, 85110, 'FY', '1', 3), (85343, 85110, 'P', '1', 4), (85344, 85110, 'ACC', '4', 5);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (85350, 85340, 1, 85210), (85351, 85341, 1, 85211), (85352, 85342, 1, 85212), (85353, 85343, 1, 85213), (85354, 85344, 1, 85214);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values
 (85360, 85340, 1, 85010), (85361, 85341, 1, 85011), (85362, 85342, 1, 85013), (85363, 85343, 1, 85014),
 (85364, 85344, 1, 85015), (85365, 85344, 2, 85010), (85366, 85344, 3, 85011), (85367, 85344, 4, 85016), (85368, 85344, 5, 85012);
insert into t_bcm_issinglemap (fid, fschemeid, fdimmapid, fscope, fsrcmembnumber, ftargmembnumber) values
 (85440, 85110, 85340, 1, 'E85', 'E85'), (85441, 85110, 85341, 1, 'CNY', 'CNY'),
 (85442, 85110, 85342, 1, 'FY85', 'FY85'), (85443, 85110, 85343, 1, 'M85', 'M85');
insert into t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) values
 (85444, 85440, 1, 85210, 'E85'), (85445, 85441, 1, 85211, 'CNY'), (85446, 85442, 1, 85212, 'FY85'), (85447, 85443, 1, 85213, 'M85');
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values (85450, 85110, 85344), (85451, 85110, 85344);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (85460, 85450, 1, 85214, '1001', 1), (85461, 85451, 1, 85214, '2001', 2), (85462, 85451, 2, 85214, '2999', 2);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (85470, 85450, 1, 85015, 'A1'), (85471, 85450, 2, 85010, '*'), (85472, 85450, 3, 85011, 'CNY'), (85473, 85450, 4, 85016, 'IRpt'),
 (85474, 85451, 1, 85015, 'A2'), (85475, 85451, 2, 85010, '*'), (85476, 85451, 3, 85011, 'CNY'), (85477, 85451, 4, 85016, 'IRpt'),
 (85478, 85450, 5, 85012, 'S85'), (85479, 85451, 5, 85012, 'S85');
insert into t_bcm_dsmddata (fid, fssid, fentity, ffy, fperiod, fcurrency, faccount, famount) values
 (85480, 85530, 'E85', 'FY85', 'M85', 'CNY', '1001', 11), (85481, 85530, 'E85', 'FY85', 'M85', 'CNY', '2100', 22),
 (85482, 85530, 'E85', 'FY85', 'M85', 'CNY', '5000', 33);
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (85910, 85001, 85110, 85021, 85040, 85050, 85060, 85031, 0, 0), (85911, 85001, 85110, 85022, 85040, 85050, 85060, 85031, 0, 0);
