-- Seed for: the report upload (BcmErpMcRptSchemeExecuteService#execute) and receive
-- (BcmErpMcRecSchemeExecuteService#execute) of batch 41401, one tenant.
-- Member model 41201 (ERPS1) and master model 41301 (ERPM1): Entity (G with E1, E2), Scenario S1,
-- Year FY2026, Period M01, Currency CNY, Process IRpt, Account (A1, A2, the text account T1; A3 in the member model
-- alone). Cube ERPS1 holds E1/A1 100, E1/A2 250.5, E1/A3 30, E1/T1 'note' and E2/A1 70. The receive scheme 41401
-- of the master model; the member model's config is the test's.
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
drop table if exists t_bcm_erp41401;
delete from t_bcm_model where fid in (41201, 41301);
delete from t_bcm_dimension where fmodelid in (41201, 41301);
delete from t_bcm_structofent where fmodelid in (41201, 41301);
delete from t_bcm_scenemembertree where fmodelid in (41201, 41301);
delete from t_bcm_fymembertree where fmodelid in (41201, 41301);
delete from t_bcm_periodmembertree where fmodelid in (41201, 41301);
delete from t_bcm_currencymembertree where fmodelid in (41201, 41301);
delete from t_bcm_processmembertree where fmodelid in (41201, 41301);
delete from t_bcm_structofaccount where fmodelid in (41201, 41301);
delete from t_epbs_mc_recscheme where fid = 41401;
delete from olap_cube where cube in ('ERPS1', 'ERPM1');
delete from olap_dimension where cube in ('ERPS1', 'ERPM1');
delete from olap_measure where cube in ('ERPS1', 'ERPM1');
delete from olap_member where cube in ('ERPS1', 'ERPM1');
delete from olap_cell where cube in ('ERPS1', 'ERPM1');
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (41201, 'ERPS1', 'ERPS1', '1'), (41301, 'ERPM1', 'ERPM1', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (41211, 41201, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
  (41212, 41201, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (41213, 41201, 'Year', 'Year', 'Y', 'bcm_fymembertree', 3, 'year', '1'),
  (41214, 41201, 'Period', 'Period', 'P', 'bcm_periodmembertree', 4, 'period', '1'),
  (41215, 41201, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 5, 'currency', '1'),
  (41216, 41201, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6, 'account', '1'),
  (41217, 41201, 'Process', 'Process', 'PR', 'bcm_processmembertree', 7, 'process', '1'),
  (41311, 41301, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
  (41312, 41301, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (41313, 41301, 'Year', 'Year', 'Y', 'bcm_fymembertree', 3, 'year', '1'),
  (41314, 41301, 'Period', 'Period', 'P', 'bcm_periodmembertree', 4, 'period', '1'),
  (41315, 41301, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 5, 'currency', '1'),
  (41316, 41301, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6, 'account', '1'),
  (41317, 41301, 'Process', 'Process', 'PR', 'bcm_processmembertree', 7, 'process', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41221, 41201, 41211, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
  (41222, 41201, 41211, 'G', 'G', 41221, 'Entity!G', 2, 1, '0', '1'),
  (41223, 41201, 41211, 'E1', 'E1', 41222, 'Entity!G!E1', 3, 1, '1', '1'),
  (41224, 41201, 41211, 'E2', 'E2', 41222, 'Entity!G!E2', 3, 2, '1', '1'),
  (41321, 41301, 41311, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1'),
  (41322, 41301, 41311, 'G', 'G', 41321, 'Entity!G', 2, 1, '0', '1'),
  (41323, 41301, 41311, 'E1', 'E1', 41322, 'Entity!G!E1', 3, 1, '1', '1'),
  (41324, 41301, 41311, 'E2', 'E2', 41322, 'Entity!G!E2', 3, 2, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41231, 41201, 41212, 'S1', 'S1', 'S1', 1, 1, '1', '1'), (41331, 41301, 41312, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41241, 41201, 41213, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1'), (41341, 41301, 41313, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41251, 41201, 41214, 'M01', 'M01', 'M01', 1, 1, '1', '1'), (41351, 41301, 41314, 'M01', 'M01', 'M01', 1, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41261, 41201, 41215, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1'), (41361, 41301, 41315, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41281, 41201, 41217, 'IRpt', 'IRpt', 'IRpt', 1, 1, '1', '1'), (41381, 41301, 41317, 'IRpt', 'IRpt', 'IRpt', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (41270, 41201, 41216, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
  (41271, 41201, 41216, 'A1', 'A1', 41270, 'Account!A1', 2, 1, '1', '1'),
  (41272, 41201, 41216, 'A2', 'A2', 41270, 'Account!A2', 2, 2, '1', '1'),
  (41273, 41201, 41216, 'A3', 'A3', 41270, 'Account!A3', 2, 3, '1', '1'),
  (41274, 41201, 41216, 'T1', 'T1', 41270, 'Account!T1', 2, 4, '1', '1'),
  (41370, 41301, 41316, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
  (41371, 41301, 41316, 'A1', 'A1', 41370, 'Account!A1', 2, 1, '1', '1'),
  (41372, 41301, 41316, 'A2', 'A2', 41370, 'Account!A2', 2, 2, '1', '1'),
  (41374, 41301, 41316, 'T1', 'T1', 41370, 'Account!T1', 2, 4, '1', '1');
update t_bcm_structofaccount set fdatatype = '3' where fid in (41274, 41374);
insert into olap_cube (cube) values ('ERPS1'), ('ERPM1');
insert into olap_dimension (cube, dim) values ('ERPS1', 'Entity'), ('ERPS1', 'Scenario'), ('ERPS1', 'Year'), ('ERPS1', 'Period'),
  ('ERPS1', 'Currency'), ('ERPS1', 'Account'), ('ERPS1', 'Process'), ('ERPM1', 'Entity'), ('ERPM1', 'Scenario'), ('ERPM1', 'Year'),
  ('ERPM1', 'Period'), ('ERPM1', 'Currency'), ('ERPM1', 'Account'), ('ERPM1', 'Process');
insert into olap_measure (cube, measure) values ('ERPS1', 'FMoney'), ('ERPM1', 'FMoney');
insert into olap_member (cube, dim, member) values
  ('ERPS1', 'Entity', 'G'), ('ERPS1', 'Entity', 'E1'), ('ERPS1', 'Entity', 'E2'), ('ERPS1', 'Scenario', 'S1'), ('ERPS1', 'Year', 'FY2026'),
  ('ERPS1', 'Period', 'M01'), ('ERPS1', 'Currency', 'CNY'), ('ERPS1', 'Account', 'A1'), ('ERPS1', 'Account', 'A2'), ('ERPS1', 'Account', 'A3'), ('ERPS1', 'Account', 'T1'), ('ERPS1', 'Process', 'IRpt'),
  ('ERPM1', 'Entity', 'G'), ('ERPM1', 'Entity', 'E1'), ('ERPM1', 'Entity', 'E2'), ('ERPM1', 'Scenario', 'S1'), ('ERPM1', 'Year', 'FY2026'),
  ('ERPM1', 'Period', 'M01'), ('ERPM1', 'Currency', 'CNY'), ('ERPM1', 'Account', 'A1'), ('ERPM1', 'Account', 'A2'), ('ERPM1', 'Account', 'T1'), ('ERPM1', 'Process', 'IRpt');
insert into olap_cell (cube, measure, coord, kind, val) values
 ('ERPS1', 'FMoney', 'Account'||CHAR(30)||'A1'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E1'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '100'),
 ('ERPS1', 'FMoney', 'Account'||CHAR(30)||'A2'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E1'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '250.5'),
 ('ERPS1', 'FMoney', 'Account'||CHAR(30)||'A3'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E1'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '30'),
 ('ERPS1', 'FMoney', 'Account'||CHAR(30)||'T1'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E1'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'S', 'note'),
 ('ERPS1', 'FMoney', 'Account'||CHAR(30)||'A1'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E2'||CHAR(31)||'Period'||CHAR(30)||'M01'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S1'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '70');
insert into t_epbs_mc_recscheme (fid, fmodelid) values (41401, 41301);
