-- Seed for: call kd.fi.bcm.business.extdata.ExtDataLockServiceHelper#lockExtData / #unlockExtData
-- Model 47001 (XL47) with entity L47 under Entity; its cube has the lock measure FLock.
delete from t_bcm_model where fid = 47001;
delete from t_bcm_dimension where fid = 47010;
delete from t_bcm_structofent where fid between 47100 and 47101;
delete from t_bcm_extdatalock where fmodelid = 47001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (47001, 'XL47', 'XL47', 'lock model');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (47010, 47001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (47100, 47001, 47010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
 (47101, 47001, 47010, 'L47', 'L47', 47100, 'Entity!L47', 2, 1, '1', '1');
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20), props varchar(4000), primary key(cube, measure));
delete from olap_measure where cube = 'XL47';
delete from olap_cube where cube = 'XL47';
insert into olap_cube values ('XL47', 'lock model');
insert into olap_measure (cube, measure, data_type) values ('XL47', 'FMoney', 'decimal'), ('XL47', 'FLock', 'int64');
