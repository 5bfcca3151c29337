-- Data source catalogs root and Custom; Custom holds DS76 (enabled: org, a base data column, and amount, a measure) and DS76OFF (disabled).
delete from t_bcm_datasourcecatalog where fid in (1, 4);
delete from t_bcm_isdatasource where fid in (76801, 76802);
delete from t_bcm_isdatasource_entryentity where fid in (76801, 76802);
insert into t_bcm_datasourcecatalog (fid, fnumber, fname, fparentid, flongnumber, fstatus, fenable) values
 (1, 'root', 'root', 0, null, 'C', 1), (4, 'Custom', 'Custom', 1, 'Custom!', 'A', 1);
insert into t_bcm_isdatasource (fid, ftype, fcatalogid, fmodelid, fnumber, fname, ftablename, fsynstatus, fenable) values
 (76801, '2', 4, 76001, 'DS76', 'balances', 'T_DS76', '2', 1),
 (76802, '2', 4, 0, 'DS76OFF', 'balances off', 'T_DS76OFF', '2', 0);
insert into t_bcm_isdatasource_entryentity (fentryid, fid, fseq, ffield, fsimpcode, fitemname, fdatatype, fmeasure) values
 (76811, 76801, 1, 'org', 'org', 'Organisation', 'DynamicObject', '0'),
 (76812, 76801, 2, 'amount', 'amount', 'Amount', 'BigDecimal', '1'),
 (76813, 76802, 1, 'org', 'org', 'Organisation', 'DynamicObject', '0');
