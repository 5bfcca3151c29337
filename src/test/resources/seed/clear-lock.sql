-- Seed for: clearing data of model 86001 (GL86, seed gl-collect.sql first) under a data lock on two dimensions.
-- Account and the user-defined LockD (members L1, L2; field dim1) are lock dimensions; stage ST86's plan PL86 locks
-- J86's B1/L1 in S86/FY2026/M01/EC and no other pair.
update t_bcm_dimension set fisstage = '1' where fid = 86015;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fisstage)
 values (86017, 86001, 'LockD', 'LockD', 'LD', 'bcm_userdefinedmembertree', 8, 'dim1', '1');
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86171, 86001, 86017, 'L1', 'L1', 0, 'L1', 1, 1, '1', '1'), (86172, 86001, 86017, 'L2', 'L2', 0, 'L2', 1, 2, '1', '1');
insert into t_bcm_datalockscene (fid, fmodelid, fnumber, fname, fstage) values (86601, 86001, 'ST86', 'st', '1');
insert into t_bcm_datalockplan (fid, fmodelid, fstageid, fnumber, fname, fdseq) values (86611, 86001, 86601, 'PL86', 'pl', 1);
insert into t_bcm_lockscope (fid, fmodelid, fschemeid, fstageid, fscopename, ftype, fcombinekey, fdseq, fscene, fyear, fperiod,
 fcurrency, faccount, fdim1) values (86621, 86001, 86611, 86601, 'LS86', '1', 'S86_FY2026_M01_EC', 1, 'S86', 'FY2026', 'M01', 'EC',
 '["B1"]', '["L1"]');
insert into t_bcm_lockscopeorg (fid, fmodelid, flockscopeid, forg) values (86631, 86001, 86621, 'J86');
