-- After adjust-model.sql: audit trail members AutoJournal and ManualJournal of model 50001; ADJ-1 (50201) made
-- automatically, on AutoJournal with its entries.
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50162, 50001, 50017, 'AutoJournal', 'AutoJournal', 'AuditTrail!AutoJournal', 2, 2, '1', '1', 50160),
  (50163, 50001, 50017, 'ManualJournal', 'ManualJournal', 'AuditTrail!ManualJournal', 2, 3, '1', '1', 50160);
update t_bcm_rptadjust set faudittrailid = 50162 where fid = 50201;
update t_bcm_rptadjustdata set faudittrailid = 50162 where fadjustid = 50201;
