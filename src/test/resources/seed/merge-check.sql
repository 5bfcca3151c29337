-- Model 24001 (MK24): Entity > P24 (CNY); S24/FY24/M24, accounts R1, R2, processes ERpt = EIRpt + ERAdj. One check
-- formula CHK241: R1 >= R2. Cube MK24 as the OLAP stand-in keeps it: P24 R1/R2 5/3 in EIRpt, 1/4 in ERAdj (CNY).
delete from t_bcm_model where fid = 24001;
delete from t_bcm_dimension where fmodelid = 24001;
delete from t_bcm_currencymembertree where fmodelid = 24001;
delete from t_bcm_structofent where fmodelid = 24001;
delete from t_bcm_scenemembertree where fmodelid = 24001;
delete from t_bcm_fymembertree where fmodelid = 24001;
delete from t_bcm_periodmembertree where fmodelid = 24001;
delete from t_bcm_structofaccount where fmodelid = 24001;
delete from t_bcm_processmembertree where fmodelid = 24001;
delete from t_bcm_chkformulasetting where fmodelid = 24001;
delete from t_bcm_chkreport where fmodel = 24001;
delete from t_bcm_mergecontrol where fmodelid = 24001;
delete from t_bcm_modelperm where fid = 24501;
delete from t_bcm_modelperm_modelpermentry where fentryid = 24502;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (24001, 'MK24', 'MK24', 'merge check', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (24010, 24001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1), (24011, 24001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (24012, 24001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3), (24013, 24001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (24014, 24001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5), (24015, 24001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (24016, 24001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (24110, 24001, 24011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'), (24111, 24001, 24011, 'CNY', 'CNY', 24110, 'Currency!CNY', 2, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 24001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (24100, 24001, 24010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0), (24101, 24001, 24010, 'P24', 'P24', 24100, 'Entity!P24', 2, 1, '1', '1', 24111);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (24120, 24001, 24012, 'S24', 'S24', 0, 'S24', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (24130, 24001, 24013, 'FY24', 'FY24', 0, 'FY24', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (24140, 24001, 24014, 'M24', 'M24', 0, 'M24', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fdatatype, fismerge) values
 (24150, 24001, 24015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1', '0', '1'), (24151, 24001, 24015, 'R1', 'R1', 24150, 'Account!R1', 2, 1, '1', '1', '0', '1'),
 (24152, 24001, 24015, 'R2', 'R2', 24150, 'Account!R2', 2, 2, '1', '1', '0', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (24160, 24001, 24016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'), (24164, 24001, 24016, 'ERpt', 'ERpt', 24160, 'Process!ERpt', 2, 1, '0', '2'),
 (24165, 24001, 24016, 'EIRpt', 'EIRpt', 24164, 'Process!ERpt!EIRpt', 3, 1, '1', '1'), (24166, 24001, 24016, 'ERAdj', 'ERAdj', 24164, 'Process!ERpt!ERAdj', 3, 2, '1', '1');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname, fleftformula, frightformula, fcomparetype, fstatus, fallowamount) values
 (24301, 24001, 'CHK241', 'R1 not below R2', 'V("A.R1")', 'V("A.R2")', '>=', '1', 0);
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fmergestatus, fcalculatestatus, fchkstatus, fflowstatus) values
 (24201, 24001, 24120, 24130, 24140, 'P24', 'CNY', 'C', 'C', 'B', 'A');
insert into t_bcm_modelperm (fid, fmodelid) values (24501, 24001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (24502, 24501, 1);
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200), default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20), props varchar(4000), primary key(cube, measure));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200), storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60), profiles clob, primary key(cube, dim, member));
create table if not exists olap_factor(cube varchar(200), dim varchar(200), parent varchar(200), child varchar(200), weight double, primary key(cube, dim, parent, child));
create table if not exists olap_cell(cube varchar(200), measure varchar(200), coord varchar(8000), kind char(1), val varchar(4000), primary key(cube, measure, coord));
delete from olap_cube where cube = 'MK24';
delete from olap_dimension where cube = 'MK24';
delete from olap_measure where cube = 'MK24';
delete from olap_member where cube = 'MK24';
delete from olap_factor where cube = 'MK24';
delete from olap_cell where cube = 'MK24';
insert into olap_cube (cube) values ('MK24');
insert into olap_dimension (cube, dim, alias, allow_null, continuous) values ('MK24', 'Entity', 'E', false, false), ('MK24', 'Account', 'A', false, false),
 ('MK24', 'Currency', 'C', false, false), ('MK24', 'Period', 'P', false, false), ('MK24', 'Scenario', 'S', false, false), ('MK24', 'Year', 'FY', false, false),
 ('MK24', 'Process', 'BP', false, false);
insert into olap_member (cube, dim, member) values ('MK24', 'Entity', 'P24'), ('MK24', 'Account', 'R1'), ('MK24', 'Account', 'R2'), ('MK24', 'Currency', 'CNY'),
 ('MK24', 'Period', 'M24'), ('MK24', 'Scenario', 'S24'), ('MK24', 'Year', 'FY24'), ('MK24', 'Process', 'ERpt'), ('MK24', 'Process', 'EIRpt'), ('MK24', 'Process', 'ERAdj');
insert into olap_measure (cube, measure) values ('MK24', 'FMoney');
insert into olap_factor (cube, dim, parent, child, weight) values ('MK24', 'Process', 'ERpt', 'EIRpt', 1.0), ('MK24', 'Process', 'ERpt', 'ERAdj', 1.0);
insert into olap_cell (cube, measure, coord, kind, val) values
 ('MK24', 'FMoney', U&'Account\001eR1\001fCurrency\001eCNY\001fEntity\001eP24\001fPeriod\001eM24\001fProcess\001eEIRpt\001fScenario\001eS24\001fYear\001eFY24\001f', 'N', '5'),
 ('MK24', 'FMoney', U&'Account\001eR2\001fCurrency\001eCNY\001fEntity\001eP24\001fPeriod\001eM24\001fProcess\001eEIRpt\001fScenario\001eS24\001fYear\001eFY24\001f', 'N', '3'),
 ('MK24', 'FMoney', U&'Account\001eR1\001fCurrency\001eCNY\001fEntity\001eP24\001fPeriod\001eM24\001fProcess\001eERAdj\001fScenario\001eS24\001fYear\001eFY24\001f', 'N', '1'),
 ('MK24', 'FMoney', U&'Account\001eR2\001fCurrency\001eCNY\001fEntity\001eP24\001fPeriod\001eM24\001fProcess\001eERAdj\001fScenario\001eS24\001fYear\001eFY24\001f', 'N', '4');
