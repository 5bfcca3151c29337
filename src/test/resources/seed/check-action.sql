-- Seed for: task kd.fi.bcm.business.check.task.ActionCheckTask / BatchUpdateCheckTask
-- Model 82001 (cube TSK82001): orgs E1, E2 under Entity, S1, FY2026, M01, CNY; no check template
-- is dispensed to any org.
delete from t_bcm_model where fid = 82001;
delete from t_bcm_dimension where fmodelid = 82001;
delete from t_bcm_structofent where fmodelid = 82001;
delete from t_bcm_scenemembertree where fmodelid = 82001;
delete from t_bcm_fymembertree where fmodelid = 82001;
delete from t_bcm_periodmembertree where fmodelid = 82001;
delete from t_bcm_currencymembertree where fmodelid = 82001;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (82001, 'TSK82001', 'TSK82001', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (82011, 82001, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (82012, 82001, 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (82013, 82001, 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (82014, 82001, 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (82015, 82001, 'Currency', 'bcm_currencymembertree', 5, 'currency', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fisinnerorg, fisexchangerate) values
  (82021, 82001, 82011, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', '0', '0'),
  (82022, 82001, 82011, 'E1', 'E1', 82021, 'Entity!E1', 2, 1, '1', '1', '1', '0'),
  (82023, 82001, 82011, 'E2', 'E2', 82021, 'Entity!E2', 2, 2, '1', '1', '1', '0');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82031, 82001, 82012, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82041, 82001, 82013, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82051, 82001, 82014, 'M01', 'M01', 'M01', 1, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82061, 82001, 82015, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
