-- Seed for: upgrade kd.fi.bcm.business.upgrade.mutilock.MutiLockUpdateService
-- Plan 41141 (stage 0, not split yet) of model 41101 locks member L1 in stage 41131 and the unknown
-- LX in stage 41132: it is split into one plan a stage and its scopes follow. Plan 41142 is split already.
delete from t_bcm_model where fid = 41101;
delete from t_bcm_dimension where fid = 41111;
delete from t_bcm_structofdefined where fid = 41121;
delete from t_bcm_datalockplan where fmodelid = 41101;
delete from t_bcm_datalocksetting_new_memscope where fid in (select fid from t_bcm_datalocksetting_new where fmodelid = 41101);
delete from t_bcm_datalocksetting_new where fmodelid = 41101;
delete from t_bcm_datalocksettingentity where fid between 41151 and 41152;
delete from t_bcm_lockscope where fid between 41161 and 41163;
insert into t_bcm_model (fid, fnumber, freporttype) values (41101, 'ML1', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fshortnumber, fmembermodel, fdseq, ffieldmapped, fisstage)
    values (41111, 41101, 'LockD', 'LD', 'bcm_userdefinedmembertree', 1, 'dim1', '1');
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, flongnumber, flevel)
    values (41121, 41101, 41111, 'L1', 'L1', 1);
insert into t_bcm_datalockplan (fid, fmodelid, fstageid, fnumber, fisupdated) values (41141, 41101, 0, 'PL', '0');
insert into t_bcm_datalockplan (fid, fmodelid, fstageid, fnumber, fisupdated) values (41142, 41101, 0, 'PD', '1');
insert into t_bcm_datalocksettingentity (fid, fmodelid, fplanid, fsubmitstageid, fnumber) values (41151, 41101, 41141, 41131, 'L1');
insert into t_bcm_datalocksettingentity (fid, fmodelid, fplanid, fsubmitstageid, fnumber) values (41152, 41101, 41141, 41132, 'LX');
insert into t_bcm_lockscope (fid, fmodelid, fschemeid, fstageid, flockdim) values (41161, 41101, 41141, 41131, 'L1');
insert into t_bcm_lockscope (fid, fmodelid, fschemeid, fstageid, flockdim) values (41162, 41101, 41141, 41132, 'LX');
insert into t_bcm_lockscope (fid, fmodelid, fschemeid, fstageid, flockdim) values (41163, 41101, 41142, 41131, 'L2');
