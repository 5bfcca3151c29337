-- Seed for: upgrade kd.fi.bcm.business.upgrade.ChkStageUpgradeService
-- Model 40001 has a lock stage: its check formula 40011 gets the stage of template 40031; its
-- template 40032 has no stage. Formula 40012 of model 40002 (no stage) gets none; the old row goes.
create table if not exists t_bcm_chkformulaentry (fpkid bigint primary key, fid bigint, fbasedataid bigint);
create table if not exists t_bcm_distributionstage (fid bigint primary key, ftemplateid bigint, fstageid bigint);
create table if not exists t_bcm_chkstage (fpkid bigint primary key, fid bigint, fbasedataid bigint);
delete from t_bcm_datalockscene where fid between 40001 and 40099;
delete from t_bcm_chkformulasetting where fid between 40001 and 40099;
delete from t_bcm_chkformulaentry where fpkid between 40001 and 40099;
delete from t_bcm_distributionstage where fid between 40001 and 40099;
insert into t_bcm_datalockscene (fid, fmodelid) values (40041, 40001);
insert into t_bcm_chkformulasetting (fid, fmodelid) values (40011, 40001);
insert into t_bcm_chkformulasetting (fid, fmodelid) values (40012, 40002);
insert into t_bcm_chkformulaentry values (40021, 40011, 40031);
insert into t_bcm_chkformulaentry values (40022, 40011, 40032);
insert into t_bcm_chkformulaentry values (40023, 40012, 40031);
insert into t_bcm_distributionstage (fid, ftemplateid, fstageid) values (40061, 40031, 40041);
insert into t_bcm_chkstage values (40051, 40099, 1);
