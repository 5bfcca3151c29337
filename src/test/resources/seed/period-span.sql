-- Model 46001 (PS46) for the period data generators: E46, CNY, S46, FY2026, periods M01 to M06, the profit-and-loss
-- account L1 (account type 7), the process IRpt and the change types CurrentPeriod and YTD.
delete from t_bcm_model where fid = 46001;
delete from t_bcm_dimension where fmodelid = 46001;
delete from t_bcm_structofent where fmodelid = 46001;
delete from t_bcm_currencymembertree where fmodelid = 46001;
delete from t_bcm_scenemembertree where fmodelid = 46001;
delete from t_bcm_fymembertree where fmodelid = 46001;
delete from t_bcm_periodmembertree where fmodelid = 46001;
delete from t_bcm_structofaccount where fmodelid = 46001;
delete from t_bcm_structofchangetype where fmodelid = 46001;
delete from t_bcm_processmembertree where fmodelid = 46001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (46001, 'PS46', 'PS46', 'period span', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (46010, 46001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (46011, 46001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (46012, 46001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (46013, 46001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (46014, 46001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (46015, 46001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (46016, 46001, 'ChangeType', 'ChangeType', 'CT', 'bcm_changetypemembertree', 7),
 (46017, 46001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 8);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46020, 46001, 46010, 'E46', 'E46', 0, 'E46', 1, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46021, 46001, 46011, 'CNY', 'CNY', 0, 'CNY', 1, 1, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46022, 46001, 46012, 'S46', 'S46', 0, 'S46', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46023, 46001, 46013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46031, 46001, 46014, 'M01', 'M01', 0, 'M01', 1, 1, '1', '1'), (46032, 46001, 46014, 'M02', 'M02', 0, 'M02', 1, 2, '1', '1'),
 (46033, 46001, 46014, 'M03', 'M03', 0, 'M03', 1, 3, '1', '1'), (46034, 46001, 46014, 'M04', 'M04', 0, 'M04', 1, 4, '1', '1'),
 (46035, 46001, 46014, 'M05', 'M05', 0, 'M05', 1, 5, '1', '1'), (46036, 46001, 46014, 'M06', 'M06', 0, 'M06', 1, 6, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, faccounttype) values
 (46040, 46001, 46015, 'L1', 'L1', 0, 'L1', 1, 1, '1', '1', '7');
insert into t_bcm_structofchangetype (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46051, 46001, 46016, 'CurrentPeriod', 'CurrentPeriod', 0, 'CurrentPeriod', 1, 1, '1', '1'),
 (46052, 46001, 46016, 'YTD', 'YTD', 0, 'YTD', 1, 2, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (46061, 46001, 46017, 'IRpt', 'IRpt', 0, 'IRpt', 1, 1, '1', '1');
