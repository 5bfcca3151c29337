-- Model 84001 (CK84): Entity > P84 > A84, B84, all CNY; S84, FY84, M84; processes ERpt and EIRpt.
-- Check formula 84301 (enabled, template T84) gave A84 an unpassed EIRpt report and B84 a passed one;
-- the org rows (no template, ERpt) still say A84 passed and B84 unpassed.
delete from t_bcm_model where fid = 84001;
delete from t_bcm_dimension where fmodelid = 84001;
delete from t_bcm_structofent where fmodelid = 84001;
delete from t_bcm_currencymembertree where fmodelid = 84001;
delete from t_bcm_scenemembertree where fmodelid = 84001;
delete from t_bcm_fymembertree where fmodelid = 84001;
delete from t_bcm_periodmembertree where fmodelid = 84001;
delete from t_bcm_processmembertree where fmodelid = 84001;
delete from t_bcm_template where fid = 84501;
delete from t_bcm_chkformulasetting where fid = 84301;
delete from t_bcm_chkformula_tmp where fid = 84301;
delete from t_bcm_chkreport where fmodel = 84001;
delete from t_bcm_status where fmodelid = 84001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (84001, 'CK84', 'CK84', 'check model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (84010, 84001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (84011, 84001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (84012, 84001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (84013, 84001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (84014, 84001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (84016, 84001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 6);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (84020, 84001, 84010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (84021, 84001, 84010, 'P84', 'P84', 84020, 'Entity!P84', 2, 1, '0', '1', 84040),
 (84022, 84001, 84010, 'A84', 'A84', 84021, 'Entity!P84!A84', 3, 1, '1', '1', 84040),
 (84023, 84001, 84010, 'B84', 'B84', 84021, 'Entity!P84!B84', 3, 2, '1', '1', 84040);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (84040, 84001, 84011, 'CNY', 'CNY', 0, 'CNY', 1, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 84001;
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (84041, 84001, 84012, 'S84', 'S84', 0, 'S84', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (84042, 84001, 84013, 'FY84', 'FY84', 0, 'FY84', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (84043, 84001, 84014, 'M84', 'M84', 0, 'M84', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (84044, 84001, 84016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (84055, 84001, 84016, 'EIRpt', 'EIRpt', 84044, 'Process!EIRpt', 2, 1, '1', '1'),
 (84056, 84001, 84016, 'ERpt', 'ERpt', 84044, 'Process!ERpt', 2, 2, '1', '1');
insert into t_bcm_template (fid, fmodelid, fnumber) values (84501, 84001, 'T84');
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname, fstatus) values (84301, 84001, 'CHK84', 'check 84', '1');
insert into t_bcm_chkformula_tmp (fentryid, fid, fseq, ffbasedataidid) values (84311, 84301, 1, 84501);
insert into t_bcm_chkreport (fid, fmodel, forg, fsence, fyear, fperiod, fcurrency, fprocessld, fcslschemeid, fchkformulaid, fchkresulttype) values
 (84401, 84001, 84022, 84041, 84042, 84043, 84040, 84055, 0, 84301, '2'),
 (84402, 84001, 84023, 84041, 84042, 84043, 84040, 84055, 0, 84301, '1');
insert into t_bcm_status (fid, fmodelid, forgid, fscenarioid, fyearid, fperiodid, fcurrencyid, fprocessid, ftmpid, fcslschemeid, fcheckedstatus, fchkresult) values
 (84511, 84001, 84022, 84041, 84042, 84043, 84040, 84056, 0, 0, 1, 1),
 (84512, 84001, 84023, 84041, 84042, 84043, 84040, 84056, 0, 0, 2, 2);
