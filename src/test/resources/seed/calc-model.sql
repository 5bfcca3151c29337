-- Models 70001 (CM70, with a ChangeType dimension) and 70002 (CM71, without), as
-- kd.fi.bcm.common.cache.MemberReader reads them. Entity tree: Entity > P70 (CNY) > A70 (CNY), B70 (USD).
-- Accounts: Account > R1 (cash), R2 (loans); change types: ChangeType > CT1 (opening).
delete from t_bcm_model where fid between 70001 and 70002;
delete from t_bcm_dimension where fid between 70010 and 70029;
delete from t_bcm_structofent where fid between 70100 and 70109;
delete from t_bcm_structofaccount where fid between 70150 and 70169;
delete from t_bcm_structofchangetype where fid between 70170 and 70179;
delete from t_bcm_currencymembertree where fid between 70110 and 70119;
delete from t_bcm_scenemembertree where fid between 70120 and 70129;
delete from t_bcm_fymembertree where fid between 70130 and 70139;
delete from t_bcm_periodmembertree where fid between 70140 and 70149;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values
 (70001, 'CM70', 'CM70', 'calc model', '1'), (70002, 'CM71', 'CM71', 'calc model 2', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (70010, 70001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (70011, 70001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (70012, 70001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (70013, 70001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (70014, 70001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (70015, 70001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (70016, 70001, 'ChangeType', 'ChangeType', 'CT', 'bcm_changetypemembertree', 7),
 (70020, 70002, 'Account', 'Account', 'A', 'bcm_accountmembertree', 1);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70110, 70001, 70011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (70111, 70001, 70011, 'CNY', 'CNY', 70110, 'Currency!CNY', 2, 1, '1', '1'),
 (70112, 70001, 70011, 'USD', 'USD', 70110, 'Currency!USD', 2, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 70001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (70100, 70001, 70010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (70101, 70001, 70010, 'P70', 'P70', 70100, 'Entity!P70', 2, 1, '0', '1', 70111),
 (70102, 70001, 70010, 'A70', 'A70', 70101, 'Entity!P70!A70', 3, 1, '1', '1', 70111),
 (70103, 70001, 70010, 'B70', 'B70', 70101, 'Entity!P70!B70', 3, 2, '1', '1', 70112);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70120, 70001, 70012, 'S70', 'S70', 0, 'S70', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70130, 70001, 70013, 'FY70', 'FY70', 0, 'FY70', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70140, 70001, 70014, 'M70', 'M70', 0, 'M70', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70150, 70001, 70015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (70151, 70001, 70015, 'R1', 'cash', 70150, 'Account!R1', 2, 1, '1', '1'),
 (70152, 70001, 70015, 'R2', 'loans', 70150, 'Account!R2', 2, 2, '1', '1'),
 (70160, 70002, 70020, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (70161, 70002, 70020, 'R1', 'cash2', 70160, 'Account!R1', 2, 1, '1', '1');
insert into t_bcm_structofchangetype (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70170, 70001, 70016, 'ChangeType', 'ChangeType', 0, 'ChangeType', 1, 1, '0', '1'),
 (70171, 70001, 70016, 'CT1', 'opening', 70170, 'ChangeType!CT1', 2, 1, '1', '1');
-- Rate accounts below ExchangeRate; model 70002 gets an Entity dimension with the RatePreset scheme.
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70153, 70001, 70015, 'ExchangeRate', 'rates', 70150, 'Account!ExchangeRate', 2, 3, '0', '1'),
 (70154, 70001, 70015, 'ClosingRate', 'closing rate', 70153, 'Account!ExchangeRate!ClosingRate', 3, 1, '1', '1'),
 (70155, 70001, 70015, 'AverageRate', 'average rate', 70153, 'Account!ExchangeRate!AverageRate', 3, 2, '1', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (70021, 70002, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 2);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (70105, 70002, 70021, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (70106, 70002, 70021, 'RatePreset', 'RatePreset', 70105, 'Entity!RatePreset', 2, 1, '1', '1', 0),
 (70107, 70002, 70021, 'C71', 'C71', 70105, 'Entity!C71', 2, 2, '1', '1', 0);
-- P70 is model 70001's rate scheme (not converted automatically): USD -> CNY in S70/FY70/M70.
delete from t_bcm_basecvtformula where fid = 70211;
delete from t_bcm_exchagerate where fid between 70201 and 70209;
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (70211, 70001, 0, 70101, '0');
insert into t_bcm_exchagerate (fid, fmodel, fscene, ffy, fperiod, fentity, fsourceid, ftargetid, fperiodend, faverage) values
 (70201, 70001, 70120, 70130, 70140, 70101, 70112, 70111, 7.1, 7.0);
-- Integration scheme 70231 ran for A70 in CNY (status 2) and B70 in USD (3); scheme 70232 for A70 in another period.
delete from t_bcm_isschemeexecuterec where fid between 70221 and 70229;
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcollectstatus) values
 (70221, 70001, 70231, 70102, 70120, 70130, 70140, 70111, 2),
 (70222, 70001, 70231, 70103, 70120, 70130, 70140, 70112, 3),
 (70223, 70001, 70232, 70102, 70120, 70130, 70141, 70111, 1);
-- Process dimension of model 70001: the report processes IRpt (reports) and EIRpt (in the org's own currency).
delete from t_bcm_processmembertree where fid between 70180 and 70189;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (70017, 70001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 8);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70180, 70001, 70017, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (70181, 70001, 70017, 'IRpt', 'IRpt', 70180, 'Process!IRpt', 2, 1, '1', '1'),
 (70182, 70001, 70017, 'EIRpt', 'EIRpt', 70180, 'Process!EIRpt', 2, 2, '1', '1');
-- Model 70002 also has the investee D71 and the InternalCompany dimension with the shareholder C71.
delete from t_bcm_structofICEntity where fid between 70190 and 70199;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (70108, 70002, 70021, 'D71', 'D71', 70105, 'Entity!D71', 2, 3, '1', '1', 0);
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (70022, 70002, 'InternalCompany', 'InternalCompany', 'IC', 'bcm_icmembertree', 3);
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70190, 70002, 70022, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '0', '1'),
 (70191, 70002, 70022, 'C71', 'C71', 70190, 'ICEntity!C71', 2, 1, '1', '1');
delete from t_bcm_invrelation where fmodelid = 70002;
