-- After calc-model.sql: model CM70 continues adjustments with its org codes replaced: under P70 an entry of A70 (the
-- scope of item 23111, A70 itself) continues under B70
delete from t_bcm_continuesetting where fmodelid = 70001;
delete from t_bcm_continuesetting_execorgset where fid = 23101;
delete from t_bcm_continuesetting_execorgset_subscope where fid = 23111;
insert into t_bcm_continuesetting (fid, fmodelid, fisreplaceorgcode, flinkcreatetype) values (23101, 70001, '1', '0');
insert into t_bcm_continuesetting_execorgset (fentryid, fid, fseq, feffectorgid, fmergeid) values (23111, 23101, 1, 70103, 70101);
insert into t_bcm_continuesetting_execorgset_subscope (fentryid, fid, fseq, fmember, frange, fexcept) values
 (23121, 23111, 1, 70102, 10, '0');
