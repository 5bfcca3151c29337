-- Seed for: upgrade kd.fi.bcm.business.upgrade.epbs.EpbsOlapTraceLogUpdateUpgradeService
-- The platform's OLAP trace log: unique ids ending with eight zeros lose them, the others stay.
create table if not exists t_epbs_traceoplog (fid bigint not null primary key, funiqueid bigint);
delete from t_epbs_traceoplog where fid between 2101 and 2103;
insert into t_epbs_traceoplog values (2101, 12300000000);
insert into t_epbs_traceoplog values (2102, 1230000000);
insert into t_epbs_traceoplog values (2103, 77);
