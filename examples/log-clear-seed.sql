-- Seed for: task kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustOlapLogClearTask
-- Progress and operation logs are kept two months; the investment logs keep the months of the
-- InvestFourmlaLogSetting parameter (showview: sheet formula log, formulalog: collection logs).
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,
  fparams clob, primary key (fmodelid, fnumber));
insert into epbs_paramsetting (fmodelid, fnumber, fparams) values (0, 'InvestFourmlaLogSetting', '{"showview":3,"formulalog":4}');

insert into t_bcm_adjustprogressentity (fid, fbegintime) values (101, dateadd(day, -70, current_timestamp));
insert into t_bcm_adjustprogressentity (fid, fbegintime) values (102, dateadd(day, -50, current_timestamp));
insert into t_bcm_adjustoper_log (fid, foptime) values (201, dateadd(day, -70, current_timestamp));
insert into t_bcm_adjustoper_log (fid, foptime) values (202, dateadd(day, -50, current_timestamp));
insert into t_bcm_invformula_log (fid, fcreatedate) values (301, dateadd(day, -100, current_timestamp));
insert into t_bcm_invformula_log (fid, fcreatedate) values (302, dateadd(day, -80, current_timestamp));
insert into t_bcm_invdatacollectlog (fid, fcollecttime) values (401, dateadd(day, -130, current_timestamp));
insert into t_bcm_invdatacollectlog (fid, fcollecttime) values (402, dateadd(day, -110, current_timestamp));
insert into t_bcm_paperdatacollectlog (fid, fcollecttime) values (501, dateadd(day, -130, current_timestamp));
insert into t_bcm_paperdatacollectlog (fid, fcollecttime) values (502, dateadd(day, -110, current_timestamp));
