-- After batch-diff.sql: check template CT1's catalog EIT names no process.
update t_bcm_checktmplcatalog set fprocessid = 0 where fid = 97591;
