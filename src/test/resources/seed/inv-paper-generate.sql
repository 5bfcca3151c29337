-- Seed for: task kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler
-- Model 20501 (cube TSK20501): E1 and E2 (in CNY) under Entity, and 20524, a shared node of E1 under E2;
-- S1, FY2026, M01; E2's report is submitted. The model's elimination paper catalog (20571) holds
-- no template yet.
delete from t_bcm_model where fid = 20501;
delete from t_bcm_dimension where fmodelid = 20501;
delete from t_bcm_structofent where fmodelid = 20501;
delete from t_bcm_scenemembertree where fmodelid = 20501;
delete from t_bcm_fymembertree where fmodelid = 20501;
delete from t_bcm_periodmembertree where fmodelid = 20501;
delete from t_bcm_currencymembertree where fmodelid = 20501;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (20501, 'TSK20501', 'TSK20501', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (20511, 20501, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (20512, 20501, 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (20513, 20501, 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (20514, 20501, 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (20515, 20501, 'Currency', 'bcm_currencymembertree', 5, 'currency', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20591, 20501, 20515, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 20501;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
  (20521, 20501, 20511, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 20591),
  (20522, 20501, 20511, 'E1', 'E1', 20521, 'Entity!E1', 2, 1, '1', '1', 20591),
  (20523, 20501, 20511, 'E2', 'E2', 20521, 'Entity!E2', 2, 2, '0', '1', 20591),
  (20524, 20501, 20511, 'E1', 'E1', 20523, 'Entity!E2!E1', 3, 1, '1', '3', 20591);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20531, 20501, 20512, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20541, 20501, 20513, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20551, 20501, 20514, 'M01', 'M01', 'M01', 1, 1, '1', '1');
-- The running user (1) administers the model, so every org may be written.
delete from t_bcm_modelperm where fid = 20561;
delete from t_bcm_modelperm_modelpermentry where fid = 20561;
insert into t_bcm_modelperm (fid, fmodelid) values (20561, 20501);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, fseq, feusers) values (20561, 20561, 1, 1);
delete from t_bcm_papertemplatecatalog where fid = 20571;
insert into t_bcm_papertemplatecatalog (fid, fmodelid, fnumber) values (20571, 20501, 'InvElim');
delete from t_bcm_mergecontrol where fmodelid = 20501;
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fmergestatus, fcalculatestatus, fchkstatus, fflowstatus)
  values (20581, 20501, 20531, 20541, 20551, 'E2', 'CNY', 'A', 'A', 'A', 'C');
