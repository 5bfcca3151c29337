-- Seed for the adjustment service helpers (kd.fi.bcm.business.adjust): model 50001 with its
-- dimensions and their member trees (Entity: the group 50131 over the company 50132), and
-- adjustments of scenario 50101, year 50111, period 50121: 50201 saved, 50202 audited, 50203 an
-- automatic offset with two entry groups (G1 one entry, G2 one entry), 50204 a saved adjustment of
-- the auto kind whose only entry is in group G1; 50205 and 50206 are linkage heads of 50202 and
-- 50201, with no entries. Check record 50301 is mapped to adjustment 50202.
delete from t_bcm_model where fid = 50001;
delete from t_bcm_dimension where fmodelid = 50001;
delete from t_bcm_scenemembertree where fmodelid = 50001;
delete from t_bcm_fymembertree where fmodelid = 50001;
delete from t_bcm_periodmembertree where fmodelid = 50001;
delete from t_bcm_structofent where fmodelid = 50001;
delete from t_bcm_currencymembertree where fmodelid = 50001;
delete from t_bcm_structofaccount where fmodelid = 50001;
delete from t_bcm_audittrialmembertree where fmodelid = 50001;
delete from t_bcm_processmembertree where fmodelid = 50001;
delete from t_bcm_structofdefined where fmodelid = 50001;
delete from t_bcm_rptadjust where fmodelid = 50001;
delete from t_bcm_rptadjustdata where fmodelid = 50001;
delete from t_bcm_linkadjust_mapping where fmodelid = 50001;
delete from t_bcm_checkrecord where fmodelid = 50001;
delete from t_bcm_checkrecordentry where fid = 50301;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (50001, 'ADJ50', 'ADJ50', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (50011, 50001, 'Entity', 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (50012, 50001, 'Scenario', 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (50013, 50001, 'Year', 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (50014, 50001, 'Period', 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (50015, 50001, 'Currency', 'Currency', 'bcm_currencymembertree', 5, 'currency', '1'),
  (50016, 50001, 'Account', 'Account', 'bcm_accountmembertree', 6, 'account', '1'),
  (50017, 50001, 'AuditTrail', 'AuditTrail', 'bcm_audittrialmembertree', 7, 'audittrail', '1'),
  (50018, 50001, 'Process', 'Process', 'bcm_processmembertree', 8, 'process', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50100, 50001, 50012, 'Scenario', 'Scenario', 'Scenario', 1, 1, '0', '1', 0),
  (50101, 50001, 50012, 'ADJS', 'ADJS', 'Scenario!ADJS', 2, 1, '1', '1', 50100);
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50110, 50001, 50013, 'Year', 'Year', 'Year', 1, 1, '0', '1', 0),
  (50111, 50001, 50013, 'FY2026', 'FY2026', 'Year!FY2026', 2, 1, '1', '1', 50110);
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50120, 50001, 50014, 'Period', 'Period', 'Period', 1, 1, '0', '1', 0),
  (50121, 50001, 50014, 'M01', 'M01', 'Period!M01', 2, 1, '1', '1', 50120),
  (50122, 50001, 50014, 'M02', 'M02', 'Period!M02', 2, 2, '1', '1', 50120);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (50130, 50001, 50011, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
  (50131, 50001, 50011, 'ADJG', 'ADJG', 50130, 'Entity!ADJG', 2, 1, '0', '1'),
  (50132, 50001, 50011, 'ADJC', 'ADJC', 50131, 'Entity!ADJG!ADJC', 3, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50140, 50001, 50015, 'Currency', 'Currency', 'Currency', 1, 1, '0', '1', 0),
  (50141, 50001, 50015, 'CNY', 'CNY', 'Currency!CNY', 2, 1, '1', '1', 50140);
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 50001;
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50150, 50001, 50016, 'Account', 'Account', 'Account', 1, 1, '0', '1', 0),
  (50151, 50001, 50016, 'A1', 'A1', 'Account!A1', 2, 1, '1', '1', 50150),
  (50152, 50001, 50016, 'A2', 'A2', 'Account!A2', 2, 2, '1', '1', 50150);
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50160, 50001, 50017, 'AuditTrail', 'AuditTrail', 'AuditTrail', 1, 1, '0', '1', 0),
  (50161, 50001, 50017, 'EJE', 'EJE', 'AuditTrail!EJE', 2, 1, '1', '1', 50160);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (50170, 50001, 50018, 'Process', 'Process', 'Process', 1, 1, '0', '1', 0),
  (50171, 50001, 50018, 'EIRpt', 'EIRpt', 'Process!EIRpt', 2, 1, '1', '1', 50170);
-- members of a user-defined dimension 50019 that the model is about to get
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (50181, 50001, 50019, 'D1None', 'D1None', 'D1None', 1, 1, '1', '1'), (50182, 50001, 50019, 'D1A', 'D1A', 'D1A', 1, 2, '1', '1');
insert into t_bcm_rptadjust (fid, fmodelid, fnumber, fscenarioid, fyearid, fperiodid, fentity, fbelongorg, fstatus, fentrysource, fsubmitterid, freviewerid, flinkagelinksourceid) values
  (50201, 50001, 'ADJ-1', 50101, 50111, 50121, 50132, 50132, '1', '0', 0, 0, 0),
  (50202, 50001, 'ADJ-2', 50101, 50111, 50121, 50132, 50132, '3', '0', 0, 0, 0),
  (50203, 50001, 'ADJ-3', 50101, 50111, 50121, 50131, 50131, '1', '0', 0, 0, 0),
  (50204, 50001, 'ADJ-4', 50101, 50111, 50121, 50131, 50131, '1', '0', 0, 0, 0),
  (50205, 50001, 'ADJ-5', 50101, 50111, 50121, 50132, 50132, '1', '2', 0, 0, 50202),
  (50206, 50001, 'ADJ-6', 50101, 50111, 50121, 50132, 50132, '1', '2', 0, 0, 50201);
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fprocessid, forgid, faccountid, fcurrencyid, faudittrailid, fdebit, fcredit, fsummoney, fgroupnum, fdseq, fisdefaultcurrency, folaporg) values
  (50211, 50201, 50001, 50101, 50111, 50121, 50171, 50132, 50151, 50141, 50161, 100, 0, 100, 'G1', '1', '1', 'ADJC'),
  (50212, 50201, 50001, 50101, 50111, 50121, 50171, 50132, 50152, 50141, 50161, 0, 100, -100, 'G1', '2', '1', 'ADJC'),
  (50231, 50203, 50001, 50101, 50111, 50121, 50171, 50131, 50151, 50141, 50161, 50, 0, 50, 'G1', '1', '1', 'ADJG'),
  (50232, 50203, 50001, 50101, 50111, 50121, 50171, 50131, 50152, 50141, 50161, 0, 50, -50, 'G2', '2', '1', 'ADJG'),
  (50241, 50204, 50001, 50101, 50111, 50121, 50171, 50131, 50151, 50141, 50161, 70, 0, 70, 'G1', '1', '1', 'ADJG');
insert into t_bcm_checkrecord (fid, fmodelid, fsceneid, fyearid, fperiodid, fentityid, fstatus, fisautoelim) values
  (50301, 50001, 50101, 50111, 50121, 50131, 1, '1');
insert into t_bcm_checkrecordentry (fentryid, fid, fseq) values (50302, 50301, 1);
insert into t_bcm_linkadjust_mapping (fid, fmodelid, flinkid, felimid, fbiztype) values (50311, 50001, 50302, 50202, '1');
-- user 50901 holds role adj-r1, which grants the item ADJ-AUDIT on bcm_rptadjust of the app cm;
-- user 50902 administers the model
delete from t_perm_rolepermdetial where froleid = 'adj-r1';
delete from t_perm_userrole where fuserid = 50901;
insert into t_perm_rolepermdetial values ('adj-r1-1', 'adj-r1', 'cm', 'bcm_rptadjust', 'ADJ-AUDIT');
insert into t_perm_userrole (fid, fuserid, froleid) values (50901, 50901, 'adj-r1');
delete from t_bcm_modelperm where fmodelid = 50001;
delete from t_bcm_modelperm_modelpermentry where fid = 50401;
insert into t_bcm_modelperm (fid, fmodelid) values (50401, 50001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (50402, 50401, 50902);
-- user 50902's default Account member (A2) for adjustment entries
delete from t_bcm_defaultvalue where fmodelid = 50001;
insert into t_bcm_defaultvalue (fid, fmodelid, fusedinmenu, fscope, fmodifierldid, fdimension, fhiden, fdefaultvalueid, fcreatedate)
  values (50501, 50001, 'bcm_adjustoffset_entry', '1', 50902, 'Account', '0', 50152, current_timestamp);
