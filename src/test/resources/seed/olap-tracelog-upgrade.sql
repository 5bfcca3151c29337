-- Seed for: upgrade kd.fi.bcm.business.upgrade.epbs.EpbsOlapTraceLogUpgradeService and its job
-- BcmOlapTraceLogUpgradeTask: logs 40801 and 40802 lie in the job's window (one on its end) and are
-- copied, 40803 lies on the start (outside) and 40804 after the end; 40802's old copy is replaced.
create table if not exists t_epbs_traceoplog (fid bigint not null primary key, funiqueid bigint);
alter table t_epbs_traceoplog add column if not exists fusername varchar;
alter table t_epbs_traceoplog add column if not exists fopname varchar;
alter table t_epbs_traceoplog add column if not exists fopdesc varchar;
alter table t_epbs_traceoplog add column if not exists fopdate timestamp;
alter table t_epbs_traceoplog add column if not exists ftraceid varchar;
alter table t_epbs_traceoplog add column if not exists fdetail varchar;
delete from t_bcm_traceoplog where fid between 40801 and 40804;
delete from t_epbs_traceoplog where fid between 40801 and 40804;
insert into t_bcm_traceoplog (fid, fopname, fopdate, funiqueid) values (40801, 'save', '2026-01-10 08:00:00', '11');
insert into t_bcm_traceoplog (fid, fopname, fopdate, funiqueid) values (40802, 'calc', '2026-03-01 00:00:00', '12');
insert into t_bcm_traceoplog (fid, fopname, fopdate, funiqueid) values (40803, 'load', '2026-01-01 00:00:00', '13');
insert into t_bcm_traceoplog (fid, fopname, fopdate, funiqueid) values (40804, 'load', '2026-03-02 00:00:00', '14');
insert into t_epbs_traceoplog (fid, fopname, funiqueid) values (40802, 'old', 0);
