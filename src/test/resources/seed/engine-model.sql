-- Model 90001 (EG90) for the rule engine: Entity > P90 > A90, B90; Account > R1, R2; one member of
-- each other dimension. Rules of process IRpt in order: 90051 (R2 = R1 * 2), 90052 (writes to an
-- unknown account), 90053 (R2 = R1 * 5); template T90 (90061) has only 90051 allocated.
delete from t_bcm_model where fid = 90001;
delete from t_bcm_dimension where fid between 90010 and 90019;
delete from t_bcm_structofent where fid between 90020 and 90029;
delete from t_bcm_structofaccount where fid between 90030 and 90039;
delete from t_bcm_currencymembertree where fid in (90040, 90047);
delete from t_bcm_basecvtformula where fid = 90071;
delete from t_bcm_exchagerate where fid = 90072;
delete from t_bcm_scenemembertree where fid = 90041;
delete from t_bcm_fymembertree where fid = 90042;
delete from t_bcm_periodmembertree where fid = 90043;
delete from t_bcm_processmembertree where fid between 90044 and 90045;
delete from t_bcm_bizruleentity where fid between 90051 and 90059;
delete from t_bcm_brexecinfo where fbizruleid between 90051 and 90059;
delete from t_bcm_template where fid = 90061;
delete from t_bcm_brallocateentity where fid = 90062;
delete from t_bcm_bizrulealloprocess where fid between 90063 and 90069;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (90001, 'EG90', 'EG90', 'engine model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (90010, 90001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (90011, 90001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (90012, 90001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (90013, 90001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (90014, 90001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (90015, 90001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (90016, 90001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (90020, 90001, 90010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (90021, 90001, 90010, 'P90', 'P90', 90020, 'Entity!P90', 2, 1, '0', '1', 90040),
 (90022, 90001, 90010, 'A90', 'A90', 90021, 'Entity!P90!A90', 3, 1, '1', '1', 90040),
 (90023, 90001, 90010, 'B90', 'B90', 90021, 'Entity!P90!B90', 3, 2, '1', '1', 90047);
-- R1 and R2 are stored money accounts converted at the closing rate.
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fexchange, fdatatype) values
 (90030, 90001, 90015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1', '0', '0'),
 (90031, 90001, 90015, 'R1', 'R1', 90030, 'Account!R1', 2, 1, '1', '2', '1', '0'),
 (90032, 90001, 90015, 'R2', 'R2', 90030, 'Account!R2', 2, 2, '1', '2', '1', '0');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (90040, 90001, 90011, 'CNY', 'CNY', 0, 'CNY', 1, 1, '1', '1'),
 (90047, 90001, 90011, 'USD', 'USD', 0, 'USD', 1, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 90001;
-- P90 holds the rates: USD -> CNY closing 7.1, average 7.0 in S90/FY90/M90.
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (90071, 90001, 0, 90021, '0');
insert into t_bcm_exchagerate (fid, fmodel, fscene, ffy, fperiod, fentity, fsourceid, ftargetid, fperiodend, faverage) values
 (90072, 90001, 90041, 90042, 90043, 90021, 90047, 90040, 7.1, 7.0);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (90041, 90001, 90012, 'S90', 'S90', 0, 'S90', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (90042, 90001, 90013, 'FY90', 'FY90', 0, 'FY90', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (90043, 90001, 90014, 'M90', 'M90', 0, 'M90', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (90044, 90001, 90016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (90045, 90001, 90016, 'IRpt', 'IRpt', 90044, 'Process!IRpt', 2, 1, '1', '1');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fcontent, fexecutetype, fdeletestatus, fstatus) values
 (90051, 90001, 'BR1', 'run(ctx.getRuntimeScope(null), "v(''Account@R2'')=v(''Account@R1'')*2");', '0', '0', '1'),
 (90052, 90001, 'BR2', 'run(ctx.getRuntimeScope(null), "v(''Account@NOPE'')=1");', '0', '0', '1'),
 (90053, 90001, 'BR3', 'run(ctx.getRuntimeScope(null), "v(''Account@R2'')=v(''Account@R1'')*5");', '0', '0', '1');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fmemberid, fbizruleid, fexecsort) values
 (90063, 90001, 90045, 90051, 1), (90064, 90001, 90045, 90052, 2), (90065, 90001, 90045, 90053, 3);
insert into t_bcm_template (fid, fmodelid, fnumber) values (90061, 90001, 'T90');
insert into t_bcm_brallocateentity (fid, fmodelid, ftemplateid, fbizruleid) values (90062, 90001, 90061, 90051);
