-- The integration cloud's data copy C85 runs the collection of execution record 85910 (E85), which waits on it.
delete from t_isc_data_copy where fid = 85990;
insert into t_isc_data_copy (fid, fnumber) values (85990, 'C85');
update t_bcm_isschemeexecuterec set fcopyexeid = 85990, fcollectstatus = 6 where fid = 85910;
