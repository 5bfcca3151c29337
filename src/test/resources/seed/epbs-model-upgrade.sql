-- Seed for: upgrade kd.fi.bcm.business.upgrade.epbs.EpbsModelUpgradeService
-- The consolidation model 40301 replaces its old copy; 40302 (type 3) isn't copied, its old copy stays
-- and its language row isn't copied either.
create table if not exists t_epbs_model (fid bigint primary key, fnumber varchar, fshownumber varchar,
    fname varchar, fdescription varchar, fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint,
    fmodifytime timestamp, fstatus varchar, fenable varchar, fdatasource bigint, fappnum varchar);
create table if not exists t_epbs_model_l (fpkid varchar primary key, fid bigint, flocaleid varchar,
    fname varchar, fdescription varchar);
delete from t_bcm_model_l where fid between 40301 and 40302;
delete from t_bcm_model where fid between 40301 and 40302;
delete from t_epbs_model where fid between 40301 and 40302;
delete from t_epbs_model_l where fid between 40301 and 40302;
insert into t_bcm_model (fid, fnumber, fname, freporttype, fdatasource) values (40301, 'M1', 'Group', '1', 40201);
insert into t_bcm_model (fid, fnumber, fname, freporttype) values (40302, 'M2', 'Budget', '3');
insert into t_bcm_model_l (fpkid, fid, flocaleid, fname) values ('40311', 40301, 'zh_CN', 'Group');
insert into t_bcm_model_l (fpkid, fid, flocaleid, fname) values ('40313', 40302, 'zh_CN', 'Budget');
insert into t_epbs_model (fid, fnumber, fname) values (40301, 'M1', 'old');
insert into t_epbs_model_l (fpkid, fid, flocaleid, fname) values ('40312', 40301, 'zh_CN', 'old');
insert into t_epbs_model (fid, fnumber, fname) values (40302, 'M2', 'kept');
