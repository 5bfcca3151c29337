-- User-defined dimensions of model 76001: Product > G7 (G7a, G7b), Product > H7 > G7 (a share of G7, no children yet);
-- Region > R7 (a leaf), Region > K7 > R7 (its share).
delete from t_bcm_dimension where fid in (76022, 76023);
delete from t_bcm_structofdefined where fmodelid = 76001;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (76022, 76001, 'Product', 'Product', 'UD1', 'bcm_userdefinedmembertree', 9),
 (76023, 76001, 'Region', 'Region', 'UD2', 'bcm_userdefinedmembertree', 10);
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcopyfromid) values
 (76220, 76001, 76022, 'Product', 'Product', 0, 'Product', 1, 1, '0', '2', 0),
 (76221, 76001, 76022, 'G7', 'gear', 76220, 'Product!G7', 2, 1, '0', '2', 0),
 (76222, 76001, 76022, 'G7a', 'gear a', 76221, 'Product!G7!G7a', 3, 1, '1', '2', 0),
 (76223, 76001, 76022, 'G7b', 'gear b', 76221, 'Product!G7!G7b', 3, 2, '1', '2', 0),
 (76224, 76001, 76022, 'H7', 'holder', 76220, 'Product!H7', 2, 2, '0', '2', 0),
 (76225, 76001, 76022, 'G7', 'gear', 76224, 'Product!H7!G7', 3, 1, '1', '3', 76221),
 (76230, 76001, 76023, 'Region', 'Region', 0, 'Region', 1, 1, '0', '2', 0),
 (76231, 76001, 76023, 'R7', 'region', 76230, 'Region!R7', 2, 1, '1', '2', 0),
 (76232, 76001, 76023, 'K7', 'holder', 76230, 'Region!K7', 2, 2, '0', '2', 0),
 (76233, 76001, 76023, 'R7', 'region', 76232, 'Region!K7!R7', 3, 1, '1', '3', 76231);
-- G7a's custom property value
delete from t_bcm_dimcustompro_value where fmodelid = 76001;
insert into t_bcm_dimcustompro_value (fid, fmodelid, fdimensionid, fmember, fdimtype, fcustompro, fvalue) values
 (76290, 76001, 76022, 76222, 'bcm_userdefinedmembertree', 76291, 'red');
