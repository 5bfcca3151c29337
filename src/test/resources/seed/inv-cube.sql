-- Model 87001 (cube CK87) for the investment jobs: Entity > G87 (CNY) > H87, E87; intercompany members H87, G87; S87, FY2026, M03, CNY; accounts K1, K2;
-- process IRpt. Cube cells (FMoney, IRpt): E87 K1 = 300, K2 = 100.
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
delete from t_bcm_model where fid = 87001;
delete from t_bcm_dimension where fmodelid = 87001;
delete from t_bcm_structofent where fmodelid = 87001;
delete from t_bcm_currencymembertree where fmodelid = 87001;
delete from t_bcm_scenemembertree where fmodelid = 87001;
delete from t_bcm_fymembertree where fmodelid = 87001;
delete from t_bcm_periodmembertree where fmodelid = 87001;
delete from t_bcm_structofaccount where fmodelid = 87001;
delete from t_bcm_processmembertree where fmodelid = 87001;
delete from t_bcm_structofICEntity where fmodelid = 87001;
delete from olap_cube where cube = 'CK87';
delete from olap_dimension where cube = 'CK87';
delete from olap_measure where cube = 'CK87';
delete from olap_member where cube = 'CK87';
delete from olap_cell where cube = 'CK87';
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (87001, 'CK87', 'CK87', 'invest cube', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
 (87010, 87001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
 (87011, 87001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2, 'currency', '1'),
 (87012, 87001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3, 'scenario', '1'),
 (87013, 87001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4, 'year', '1'),
 (87014, 87001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5, 'period', '1'),
 (87015, 87001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6, 'account', '1'),
 (87017, 87001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7, 'process', '1'),
 (87018, 87001, 'InternalCompany', 'InternalCompany', 'IC', 'bcm_icmembertree', 8, 'internalcompany', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (87100, 87001, 87010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (87101, 87001, 87010, 'G87', 'G87', 87100, 'Entity!G87', 2, 1, '0', '1', 87111),
 (87102, 87001, 87010, 'E87', 'E87', 87101, 'Entity!G87!E87', 3, 1, '1', '1', 87111),
 (87103, 87001, 87010, 'H87', 'H87', 87101, 'Entity!G87!H87', 3, 2, '1', '1', 87111);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87110, 87001, 87011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (87111, 87001, 87011, 'CNY', 'CNY', 87110, 'Currency!CNY', 2, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 87001;
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87120, 87001, 87012, 'S87', 'S87', 0, 'S87', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87130, 87001, 87013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (87140, 87001, 87014, 'M03', 'M03', 0, 'M03', 1, 1, '1', '1', '3', '1', '3', '31');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87150, 87001, 87015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (87151, 87001, 87015, 'K1', 'sales', 87150, 'Account!K1', 2, 1, '1', '1'),
 (87152, 87001, 87015, 'K2', 'costs', 87150, 'Account!K2', 2, 2, '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87180, 87001, 87017, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (87181, 87001, 87017, 'IRpt', 'IRpt', 87180, 'Process!IRpt', 2, 1, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87190, 87001, 87018, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '0', '1'),
 (87191, 87001, 87018, 'G87', 'G87', 87190, 'ICEntity!G87', 2, 1, '1', '1'),
 (87192, 87001, 87018, 'ICNone', 'ICNone', 0, 'ICNone', 1, 2, '1', '1'),
 (87193, 87001, 87018, 'H87', 'H87', 87190, 'ICEntity!H87', 2, 2, '1', '1');
insert into olap_cube (cube) values ('CK87');
insert into olap_dimension (cube, dim) values ('CK87', 'Entity'), ('CK87', 'Currency'), ('CK87', 'Scenario'), ('CK87', 'Year'),
 ('CK87', 'Period'), ('CK87', 'Account'), ('CK87', 'Process');
insert into olap_measure (cube, measure) values ('CK87', 'FMoney');
insert into olap_member (cube, dim, member) values ('CK87', 'Entity', 'Entity'), ('CK87', 'Entity', 'G87'), ('CK87', 'Entity', 'E87'), ('CK87', 'Entity', 'H87'),
 ('CK87', 'Currency', 'CNY'), ('CK87', 'Scenario', 'S87'), ('CK87', 'Year', 'FY2026'), ('CK87', 'Period', 'M03'),
 ('CK87', 'Account', 'K1'), ('CK87', 'Account', 'K2'), ('CK87', 'Process', 'IRpt');
insert into olap_dimension (cube, dim) values ('CK87', 'InternalCompany');
insert into olap_member (cube, dim, member) values ('CK87', 'InternalCompany', 'G87'), ('CK87', 'InternalCompany', 'ICNone'), ('CK87', 'InternalCompany', 'H87');
insert into olap_cell (cube, measure, coord, kind, val) values
 ('CK87', 'FMoney', 'Account'||CHAR(30)||'K1'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E87'||CHAR(31)||'InternalCompany'||CHAR(30)||'ICNone'||CHAR(31)||'Period'||CHAR(30)||'M03'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S87'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '300'),
 ('CK87', 'FMoney', 'Account'||CHAR(30)||'K2'||CHAR(31)||'Currency'||CHAR(30)||'CNY'||CHAR(31)||'Entity'||CHAR(30)||'E87'||CHAR(31)||'InternalCompany'||CHAR(30)||'ICNone'||CHAR(31)||'Period'||CHAR(30)||'M03'||CHAR(31)||'Process'||CHAR(30)||'IRpt'||CHAR(31)||'Scenario'||CHAR(30)||'S87'||CHAR(31)||'Year'||CHAR(30)||'FY2026'||CHAR(31), 'N', '100');
