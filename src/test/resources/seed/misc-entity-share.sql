-- A76 of model 76001 shared under the root as 76105.
delete from t_bcm_structofent where fid = 76105;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid, fcopyfromid) values
 (76105, 76001, 76010, 'A76', 'A76', 76100, 'Entity!A76', 2, 2, '1', '3', 76111, 76102);
