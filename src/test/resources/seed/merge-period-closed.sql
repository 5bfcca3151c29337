-- Model 60001 (seed merge-model.sql first) controls its periods (CM012); A60's data status in
-- S60/FY60/M60 is closed (B), B60 has no record and so takes the initial status (open).
merge into epbs_paramsetting (fmodelid, fnumber, fparams) key (fmodelid, fnumber) values (60001, 'CM012', '{"params":true}');
delete from t_bcm_periodmanageentity where fmodelid = 60001;
insert into t_bcm_periodmanageentity (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid, forgnumber, fdatastatus) values
 (60301, 60001, 60120, 60130, 60140, 60102, 'A60', 'B');
