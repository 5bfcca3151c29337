-- After batch-diff.sql: model 97501 without check records, and its cube TSK97501 with the
-- intercompany balances in S1, FY2026, M01, CNY, Rpt, EntityInput: E1 receivable (AR) from E2 100,
-- E2 payable (AP) to E1 90.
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
delete from t_bcm_checkrecord where fmodelid = 97501;
delete from t_bcm_checkrecordentry where fid = 97701;
delete from olap_cube where cube = 'TSK97501';
delete from olap_dimension where cube = 'TSK97501';
delete from olap_measure where cube = 'TSK97501';
delete from olap_member where cube = 'TSK97501';
delete from olap_cell where cube = 'TSK97501';
insert into olap_cube (cube) values ('TSK97501');
insert into olap_dimension (cube, dim) values ('TSK97501', 'Entity'), ('TSK97501', 'Scenario'), ('TSK97501', 'Year'),
 ('TSK97501', 'Period'), ('TSK97501', 'Currency'), ('TSK97501', 'Process'), ('TSK97501', 'InternalCompany'),
 ('TSK97501', 'Account'), ('TSK97501', 'AuditTrail');
insert into olap_measure (cube, measure) values ('TSK97501', 'FMoney');
insert into olap_member (cube, dim, member) values ('TSK97501', 'Entity', 'G'), ('TSK97501', 'Entity', 'E1'), ('TSK97501', 'Entity', 'E2'), ('TSK97501', 'Entity', 'G_E1'), ('TSK97501', 'Entity', 'G_E2'),
 ('TSK97501', 'Scenario', 'S1'), ('TSK97501', 'Year', 'FY2026'), ('TSK97501', 'Period', 'M01'), ('TSK97501', 'Currency', 'CNY'),
 ('TSK97501', 'Process', 'ARPT'), ('TSK97501', 'InternalCompany', 'E1'), ('TSK97501', 'InternalCompany', 'E2'),
 ('TSK97501', 'Account', 'AR'), ('TSK97501', 'Account', 'AP'), ('TSK97501', 'Account', 'DF'), ('TSK97501', 'AuditTrail', 'EntityInput');
insert into olap_cell (cube, measure, coord, kind, val) values
 ('TSK97501', 'FMoney', 'Account'||CHAR(30)||'AR'||CHAR(31)||'AuditTrail'||CHAR(30)||'EntityInput'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'G_E1'||CHAR(31)||'InternalCompany'||CHAR(30)||'E2'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'ARPT'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '100'),
 ('TSK97501', 'FMoney', 'Account'||CHAR(30)||'AP'||CHAR(31)||'AuditTrail'||CHAR(30)||'EntityInput'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'G_E2'||CHAR(31)||'InternalCompany'||CHAR(30)||'E1'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'ARPT'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '90');
