-- Seed for: mq kd.fi.bcm.business.mq.consumer.MQConsumerFacade with a Type_EtlTaskCollect message
-- Record 6101 is the earlier run of task 6011 for org 6021 in the period 6004: it is updated.
-- 6102 is the same task in another period: it stays.
delete from t_bcm_etltaskrecord where fmodelid = 6001;
insert into t_bcm_etltaskrecord (fid, fmodelid, fscenarioid, ffyid, fperiodid, ftaskid, forgid, fcurrencyid,
  ftasklog, fcollectstatus, fmsg) values (6101, 6001, 6002, 6003, 6004, 6011, 6021, 6031, 1, '4', 'old');
insert into t_bcm_etltaskrecord (fid, fmodelid, fscenarioid, ffyid, fperiodid, ftaskid, forgid, fcurrencyid,
  ftasklog, fcollectstatus, fmsg) values (6102, 6001, 6002, 6003, 6005, 6011, 6021, 6031, 2, '4', 'other');
