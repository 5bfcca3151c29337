-- Seed for: task kd.fi.bcm.business.computing.task.BizRuleExecuteLogCleanTask
-- Run records that started more than a month ago go; younger ones stay.
delete from t_bcm_brexecinfo where fid between 1101 and 1103;
insert into t_bcm_brexecinfo (fid, fstarttime) values (1101, dateadd(day, -40, current_timestamp));
insert into t_bcm_brexecinfo (fid, fstarttime) values (1102, dateadd(day, -20, current_timestamp));
insert into t_bcm_brexecinfo (fid, fstarttime) values (1103, current_timestamp);
