-- Seed for: InvChangeHandleServiceHelper.handleAfterMerge (after inv-cube.sql). Change case CC87 (87501) carries
-- the figures of account K1 (dimension scope: the member itself) of E87 to G87 after G87's merge (page 87502, not
-- handled); page 87503 (status 1, already handled) of case CC87B (87505, scope K2) carries nothing.
delete from t_bcm_invchangecase where fid in (87501, 87505);
delete from t_bcm_invchangecase_dimscope where fid in (87501, 87505);
delete from t_bcm_invcasepagedim where fid between 87502 and 87503;
insert into t_bcm_invchangecase (fid, fmodelid, fnumber, fchargeagainst) values (87501, 87001, 'CC87', '0'), (87505, 87001, 'CC87B', '0');
insert into t_bcm_invchangecase_dimscope (fentryid, fid, fdimensionid, fmemberid, fscope) values (87504, 87501, 87015, 87151, 10), (87506, 87505, 87015, 87152, 10);
insert into t_bcm_invcasepagedim (fid, fmodelid, fscenarioid, fcase, fyearid, fperiodid, ftarperiodid, forgid, ftarorgid, ftarparentorgid, fstatus) values
 (87502, 87001, 87120, 87501, 87130, 87140, 87140, 87102, 87101, 87101, '0'),
 (87503, 87001, 87120, 87505, 87130, 87140, 87140, 87102, 87101, 87101, '1');
