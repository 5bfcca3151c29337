-- On icversion-upgrade.sql: model ICV0 has CM060 on too but no OLAP cube, so its OLAP call fails; it is read before ICV1.
delete from t_bcm_model where fid = 40900;
insert into t_bcm_model (fid, fnumber, freporttype) values (40900, 'ICV0', '1');
insert into t_epbs_param_set (fentryid, fid, fmodelid, fparams) values (40920, 40911, 40900, '1');
