-- After inv-paper-calculate.sql: template PT1, and so paper P1, is of process EJE, a unit elimination process.
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87184, 87001, 87017, 'EJE', 'EJE', 87180, 'Process!EJE', 2, 4, '1', '1');
update t_bcm_papertemplate set fprocessid = 87184 where fid = 87601;
