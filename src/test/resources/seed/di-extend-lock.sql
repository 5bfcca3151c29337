-- After di-extend.sql: the cube of DI85 has the lock measure FLock, EM85 holds a row of A1 for E85 in S85/FY85/M85/CNY
-- and IRpt, and the extended data of EM85 for E85 in S85/FY85/M85/CNY is locked.
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
merge into olap_cube key (cube) values ('DI85', 'di model');
insert into olap_measure (cube, measure, data_type) values ('DI85', 'FLock', 'int64');
insert into t_bcm_extenddata (fid, fmodelnumber, fdatamodel, fentity, forg, fscene, fyear, fperiod, fcurrency, fprocess, faudittrail, faccount, ftextext1, fnumext1)
 values (85929, 'DI85', 'EM85', 'E85', 'E85', 'S85', 'FY85', 'M85', 'CNY', 'IRpt', 'EntityInput', 'A1', 'old', 5);
insert into t_bcm_extdatalock (fid, fmodelid, fextmodelid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fislock)
 values (85935, 85001, 85925, 85021, 85040, 85050, 85060, 85031, '1');
