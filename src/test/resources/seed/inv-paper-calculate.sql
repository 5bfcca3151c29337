-- Seed for: task kd.fi.bcm.business.invest.taskjob.InvElimPaperCalculateJobHandler
-- Model 82101 (cube TSK82101): E1 under Entity, S1, FY2026, M01, CNY, process RAdj; paper template
-- PT1 (82181, RAdj) and PT2 (82182, IRpt, no elimination process) with their papers P1 (82191) and
-- P2 (82192) of E1.
delete from t_bcm_model where fid = 82101;
delete from t_bcm_dimension where fmodelid = 82101;
delete from t_bcm_structofent where fmodelid = 82101;
delete from t_bcm_scenemembertree where fmodelid = 82101;
delete from t_bcm_fymembertree where fmodelid = 82101;
delete from t_bcm_periodmembertree where fmodelid = 82101;
delete from t_bcm_currencymembertree where fmodelid = 82101;
delete from t_bcm_processmembertree where fmodelid = 82101;
delete from t_bcm_papertemplate where fid between 82181 and 82182;
delete from t_bcm_invlimsheetentity where fid between 82191 and 82192;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (82101, 'TSK82101', 'TSK82101', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (82111, 82101, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (82112, 82101, 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (82113, 82101, 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (82114, 82101, 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (82115, 82101, 'Currency', 'bcm_currencymembertree', 5, 'currency', '1'),
  (82116, 82101, 'Process', 'bcm_processmembertree', 6, 'process', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (82121, 82101, 82111, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
  (82122, 82101, 82111, 'E1', 'E1', 82121, 'Entity!E1', 2, 1, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82131, 82101, 82112, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82141, 82101, 82113, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82151, 82101, 82114, 'M01', 'M01', 'M01', 1, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (82161, 82101, 82115, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (82171, 82101, 82116, 'RAdj', 'RAdj', 'RAdj', 1, 1, '1', '1'),
  (82172, 82101, 82116, 'IRpt', 'IRpt', 'IRpt', 1, 2, '1', '1');
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fname, fprocessid, fexecuteorder, fdata) values
  (82181, 82101, 'PT1', 'PT1', 82171, 1, '{"sheets":[{"name":"PT1"}]}'),
  (82182, 82101, 'PT2', 'PT2', 82172, 2, '{"sheets":[{"name":"PT2"}]}');
insert into t_bcm_invlimsheetentity (fid, fmodelid, ftemplateid, fnumber, fname, fscenarioid, fyearid, fperiodid, fentityid, fdata) values
  (82191, 82101, 82181, 'P1', 'P1', 82131, 82141, 82151, 82122, '{"sheets":[{"name":"PT1"}]}'),
  (82192, 82101, 82182, 'P2', 'P2', 82131, 82141, 82151, 82122, '{"sheets":[{"name":"PT2"}]}');
