-- Seed for: the multi-dimension lock query (MultiDimLockService, through IntegrationUtil.getLockDim)
-- Model 41201 locks by its stage dimension LockD; period S1/FY1/P1 is archived (one record of type 2, no currency).
delete from t_bcm_model where fid = 41201;
delete from t_bcm_dimension where fid = 41211;
delete from t_bcm_lockscope where fmodelid = 41201;
insert into t_bcm_model (fid, fnumber, freporttype) values (41201, 'DL1', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fshortnumber, fmembermodel, fdseq, ffieldmapped, fisstage)
    values (41211, 41201, 'LockD', 'LD', 'bcm_userdefinedmembertree', 1, 'dim1', '1');
insert into t_bcm_lockscope (fid, fmodelid, fscopename, ftype, fcombinekey, fdseq, fscene, fyear, fperiod)
    values (41261, 41201, 'S1_FY1_P1_41261', '2', 'S1_FY1_P1', 0, 'S1', 'FY1', 'P1');
