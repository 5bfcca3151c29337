-- Seed for: task kd.fi.bcm.business.chkcheck.task.ChkCheckTask
-- Model 20401 (cube TSK20401): org E1 under Entity, S1, FY2026, M01, CNY and the report processes; its
-- report template TP1 (20481) has no check formula yet.
delete from t_bcm_model where fid = 20401;
delete from t_bcm_dimension where fmodelid = 20401;
delete from t_bcm_structofent where fmodelid = 20401;
delete from t_bcm_scenemembertree where fmodelid = 20401;
delete from t_bcm_fymembertree where fmodelid = 20401;
delete from t_bcm_periodmembertree where fmodelid = 20401;
delete from t_bcm_currencymembertree where fmodelid = 20401;
delete from t_bcm_processmembertree where fmodelid = 20401;
delete from t_bcm_template where fid = 20481;
delete from t_bcm_status where fmodelid = 20401;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (20401, 'TSK20401', 'TSK20401', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (20411, 20401, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (20412, 20401, 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (20413, 20401, 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (20414, 20401, 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (20415, 20401, 'Currency', 'bcm_currencymembertree', 5, 'currency', '1'),
  (20416, 20401, 'Process', 'bcm_processmembertree', 6, 'process', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (20421, 20401, 20411, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
  (20422, 20401, 20411, 'E1', 'E1', 20421, 'Entity!E1', 2, 1, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20431, 20401, 20412, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20441, 20401, 20413, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20451, 20401, 20414, 'M01', 'M01', 'M01', 1, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (20461, 20401, 20415, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (20471, 20401, 20416, 'IRpt', 'IRpt', 'IRpt', 1, 1, '1', '1'),
  (20472, 20401, 20416, 'RAdj', 'RAdj', 'RAdj', 1, 2, '1', '1'),
  (20473, 20401, 20416, 'Rpt', 'Rpt', 'Rpt', 1, 3, '1', '1');
insert into t_bcm_template (fid, fmodelid, fnumber) values (20481, 20401, 'TP1');
