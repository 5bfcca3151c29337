-- Model 50001 (csl-model.sql): A50 and B50 both keep rates; rate accounts ClosingRate and BOYRate.
update t_bcm_structofent set fisexchangerate = '1' where fid in (50022, 50023);
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fexchange, fdatatype, fismerge, faccounttype, fdrcrdirect) values
 (50034, 50001, 50015, 'ClosingRate', 'ClosingRate', 50030, 'Account!ClosingRate', 2, 4, '1', '2', '1', '0', '1', '11', '1'),
 (50035, 50001, 50015, 'BOYRate', 'BOYRate', 50030, 'Account!BOYRate', 2, 5, '1', '2', '1', '0', '1', '11', '1');
