-- Seed for: upgrade kd.fi.bcm.business.upgrade.epbs.EpbsDataSourceUpgradeService
-- Both sources are copied (40201 replaces its old copy); 40203, with no source, stays.
create table if not exists t_bcm_datasource (fid bigint primary key, fnumber varchar, fname varchar,
    fserveraddress varchar, fport varchar, fusername varchar, fpassword varchar, fdiscription varchar,
    fdataconnect varchar, faccountid bigint, fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint,
    fmodifytime timestamp);
delete from t_bcm_datasource;
delete from t_epbs_datasource where fid between 40201 and 40203;
delete from t_epbs_datasource_l where fid between 40201 and 40203;
insert into t_bcm_datasource (fid, fnumber, fname, fserveraddress, fpassword, fdiscription)
    values (40201, 'DS1', 'Olap one', 'host1', 'OlapPwd_secret', 'first');
insert into t_bcm_datasource (fid, fnumber, fname, fserveraddress, fpassword, fdiscription)
    values (40202, 'DS2', 'Olap two', 'host2', 'ERu63vsNmF3qQaIbvqzInA==', 'second');
insert into t_epbs_datasource (fid, fnumber, fname, fpassword) values (40201, 'OLD', 'old', 'x');
insert into t_epbs_datasource (fid, fnumber, fname, fpassword) values (40203, 'DS3', 'other', 'y');
