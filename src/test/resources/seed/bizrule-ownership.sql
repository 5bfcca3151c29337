-- On model 70002 (calc-model.sql): scenario S71, year FY71, period M71, currency CNY, process EIRpt, the
-- shareholder C72 beside C71, and rule BR71 of EIRpt, which sets two direct (static, "D") ratios of D71
-- and deletes one of them again. User 1 may save ownership settings (the delete asks for it).
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (70710, 70002, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 4),
 (70711, 70002, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 5),
 (70712, 70002, 'Year', 'Year', 'FY', 'bcm_fymembertree', 6),
 (70713, 70002, 'Period', 'Period', 'P', 'bcm_periodmembertree', 7),
 (70714, 70002, 'Process', 'Process', 'BP', 'bcm_processmembertree', 8);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70720, 70002, 70710, 'CNY', 'CNY', 0, 'CNY', 1, 1, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70721, 70002, 70711, 'S71', 'S71', 0, 'S71', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70722, 70002, 70712, 'FY71', 'FY71', 0, 'FY71', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70723, 70002, 70713, 'M71', 'M71', 0, 'M71', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70724, 70002, 70714, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (70725, 70002, 70714, 'EIRpt', 'EIRpt', 70724, 'Process!EIRpt', 2, 1, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (70192, 70002, 70022, 'C72', 'C72', 70190, 'ICEntity!C72', 2, 2, '1', '1');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fcontent, fexecutetype, fdeletestatus, fstatus) values
 (70731, 70002, 'BR71', 'setOwnership(0.3, "D", "C71_D71"); setOwnership(0.6, "D", "C72_D71"); delOwnership("D", "C72_D71");', '0', '0', '1');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fmemberid, fbizruleid, fexecsort) values
 (70732, 70002, 70725, 70731, 1);
insert into t_perm_rolepermdetial values ('own-r1-1', 'own-r1', 'cm', 'bcm_invrelation_search', '4715a0df000000ac');
insert into t_perm_userrole (fid, fuserid, froleid) values (70733, 1, 'own-r1');
