-- After intr-merge.sql: model 93001 gets Account (sales SL93, cost of sales CS93, both offsettable,
-- CS93 the balancing debit side), AuditTrail (EJE93) and Process (EIT); G93's sheet of template
-- 93401 is saved (report 93601 with its merged rows GOODS 60, SERV 30 and the difference DIFF 10),
-- and the template has one adjustment setting 93701 for business type GOODS in EIT: the seller's
-- sales debited with the merged seller amount (SAMT), the balance credited to its cost of sales,
-- each against the buyer as internal company. The model's cube IC93 holds those members.
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200),
    default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200),
    storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60),
    profiles clob, primary key(cube, dim, member));
create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20),
    props varchar(4000), primary key(cube, measure));
create table if not exists olap_cell(cube varchar(200), measure varchar(200), coord varchar(8000),
    kind char(1), val varchar(4000), primary key(cube, measure, coord));
delete from olap_cube where cube = 'IC93';
delete from olap_dimension where cube = 'IC93';
delete from olap_measure where cube = 'IC93';
delete from olap_member where cube = 'IC93';
delete from olap_cell where cube = 'IC93';
delete from t_bcm_structofaccount where fmodelid = 93001;
delete from t_bcm_accountpart where fid = 93159;
delete from t_bcm_audittrialmembertree where fmodelid = 93001;
delete from t_bcm_processmembertree where fmodelid = 93001;
delete from t_bcm_intrreportentity where fid = 93601;
delete from t_bcm_adjsetting where fid = 93701;
delete from t_bcm_adjsetting_entryentity where fid = 93701;
delete from t_bcm_rptadjust where fmodelid = 93001;
delete from t_bcm_rptadjustdata where fmodelid = 93001;
delete from t_bcm_linkadjust_mapping where fmodelid = 93001;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
 (93016, 93001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 7, 'account', '1'),
 (93017, 93001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 8, 'audittrail', '1'),
 (93018, 93001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 9, 'process', '1');
insert into t_bcm_accountpart (fid, fisaccountoffset) values (93159, '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, faccountpartid, fdrcrdirect) values
 (93150, 93001, 93016, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1', 0, '1'),
 (93151, 93001, 93016, 'SL93', 'sales', 93150, 'Account!SL93', 2, 1, '1', '1', 93159, '2'),
 (93152, 93001, 93016, 'CS93', 'cost of sales', 93150, 'Account!CS93', 2, 2, '1', '1', 93159, '1');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93160, 93001, 93017, 'AuditTrail', 'AuditTrail', 0, 'AuditTrail', 1, 1, '0', '1'),
 (93161, 93001, 93017, 'EJE93', 'EJE93', 93160, 'AuditTrail!EJE93', 2, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93170, 93001, 93018, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (93171, 93001, 93018, 'EIT', 'EIT', 93170, 'Process!EIT', 2, 1, '1', '1');
insert into t_bcm_intrreportentity (fid, fnumber, fmodelid, ftemplateid, fentityid, fscenarioid, fyearid, fperiodid, fcurrencyid, fgentype, freportstatus) values
 (93601, 'IR93', 93001, 93401, 93101, 93120, 93130, 93140, 93111, '1', '2');
insert into t_bcm_extenddata_bus (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fentity,
 finternalcompany, ftextext1, ftextext2, fnumext1) values
 (93611, 'IC93', 'MRG93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'G93', 'A93', 'B93', 'GOODS', null, 60),
 (93612, 'IC93', 'MRG93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'G93', 'A93', 'B93', 'SERV', null, 30),
 (93613, 'IC93', 'MRG93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'G93', 'A93', 'B93', 'DIFF', '差异', 10);
insert into t_bcm_adjsetting (fid, fmodelid, ftemplateid, fnumber, fname, fstatus, fbusinesstype, fprocessid, fislinkage) values
 (93701, 93001, 93401, 'AS93', 'goods sold in the group', '1', 'GOODS', 93171, 2);
insert into t_bcm_adjsetting_entryentity (fentryid, fid, fseq, faccountdynid, faccountclasstype, faudittraildynid, fentity, fopcompany, fdebit, fcredit) values
 (93711, 93701, 1, 93151, '0', 93161, '2', '1', '93203', null),
 (93712, 93701, 2, 93152, '0', 93161, '2', '1', null, 'Bn()');
insert into olap_cube (cube) values ('IC93');
insert into olap_dimension (cube, dim) values ('IC93', 'Entity'), ('IC93', 'Currency'), ('IC93', 'Scenario'), ('IC93', 'Year'),
 ('IC93', 'Period'), ('IC93', 'InternalCompany'), ('IC93', 'Account'), ('IC93', 'AuditTrail'), ('IC93', 'Process');
insert into olap_measure (cube, measure) values ('IC93', 'FMoney');
insert into olap_member (cube, dim, member) values ('IC93', 'Entity', 'G93'), ('IC93', 'Entity', 'A93'), ('IC93', 'Entity', 'B93'), ('IC93', 'Entity', 'G93_A93'), ('IC93', 'Entity', 'G93_B93'),
 ('IC93', 'Currency', 'CNY'), ('IC93', 'Scenario', 'S93'), ('IC93', 'Year', 'FY2026'), ('IC93', 'Period', 'M01'),
 ('IC93', 'InternalCompany', 'A93'), ('IC93', 'InternalCompany', 'B93'), ('IC93', 'Account', 'SL93'), ('IC93', 'Account', 'CS93'),
 ('IC93', 'AuditTrail', 'EJE93'), ('IC93', 'Process', 'EIT');
