-- Seed for: InvChangeHandleServiceHelper.handleAfterMerge (after inv-cube.sql). Adds to CK87 the processes DADJ and ADJ
-- (an org-relation process: an org's data stands under its parent_org member, e.g. G87_E87) and account K3; cells (M03):
-- E87 DADJ K1 50, K2 20; G87_E87 ADJ K1 70. Change case CC87 (87501) carries account K1 (dimension scope: the member
-- itself) of E87 to H87 after G87's merge (page 87502, not handled); its line 27511 maps source K1 to target K3.
-- Page 87503 (status 1, already handled) of case CC87B (87505, scope K2) carries nothing.
delete from t_bcm_invchangecase where fid in (87501, 87505);
delete from t_bcm_invchangecase_dimscope where fid in (87501, 87505);
delete from t_bcm_invcasepagedim where fid between 87502 and 87503;
delete from t_bcm_invchangecaseentry where fid = 27511;
delete from t_bcm_invchangecaseentry_issinglemapentry where fid = 27511;
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (27153, 87001, 87015, 'K3', 'carried', 87150, 'Account!K3', 2, 3, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (27182, 87001, 87017, 'ADJ', 'ADJ', 87180, 'Process!ADJ', 2, 2, '1', '1'), (27183, 87001, 87017, 'DADJ', 'DADJ', 87180, 'Process!DADJ', 2, 3, '1', '1');
insert into olap_member (cube, dim, member) values ('CK87', 'Account', 'K3'), ('CK87', 'Process', 'ADJ'), ('CK87', 'Process', 'DADJ'),
 ('CK87', 'Entity', 'G87_E87'), ('CK87', 'Entity', 'G87_H87');
insert into olap_cell (cube, measure, coord, kind, val)
 select 'CK87', 'FMoney', 'Account'||CHAR(30)||a||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||e||CHAR(31)||'InternalCompany'||CHAR(30)||'ICNone'||CHAR(31)||'Period'||CHAR(30)||'M03'||CHAR(31)||'Process'||CHAR(30)||bp||CHAR(31)||'Scenario'||CHAR(30)||'S87'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', v
 from (values ('E87', 'K1', 'DADJ', '50'), ('E87', 'K2', 'DADJ', '20'), ('G87_E87', 'K1', 'ADJ', '70')) t(e, a, bp, v);
insert into t_bcm_invchangecase (fid, fmodelid, fnumber, fchargeagainst) values (87501, 87001, 'CC87', '0'), (87505, 87001, 'CC87B', '0');
insert into t_bcm_invchangecase_dimscope (fentryid, fid, fdimensionid, fmemberid, fscope) values (87504, 87501, 87015, 87151, 10), (87506, 87505, 87015, 87152, 10);
insert into t_bcm_invchangecaseentry (fid, finvchangecaseid, fnumber, fcomputetype, fsort) values (27511, 87501, 'CC87-1', '1', 1);
insert into t_bcm_invchangecaseentry_issinglemapentry (fentryid, fid, fdimid, fdimnumber, fmembid, fmemnumber, fissrc) values
 (27512, 27511, 87015, 'Account', 87151, 'K1', '1'), (27513, 27511, 87015, 'Account', 27153, 'K3', '0');
insert into t_bcm_invcasepagedim (fid, fmodelid, fscenarioid, fcase, fyearid, fperiodid, ftarperiodid, forgid, ftarorgid, ftarparentorgid, fstatus) values
 (87502, 87001, 87120, 87501, 87130, 87140, 87140, 87102, 87103, 87101, '0'),
 (87503, 87001, 87120, 87505, 87130, 87140, 87140, 87102, 87101, 87101, '1');
