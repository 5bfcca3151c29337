-- Model 22001 (cube SD22, from 2026-01): Entity > P22 (scheme S22); Currency; Account > A22; Period > M01; user-defined
-- Product > G22; InternalCompany > ICEntity; MyCompany; change type initNewlyAdded; currency CNY in bd_currency.
delete from t_bcm_model where fid = 22001;
delete from t_bcm_dimension where fmodelid = 22001;
delete from t_bcm_cslscheme where fid = 22030;
delete from t_bcm_invchangetype where fmodelid = 22001;
delete from t_bd_currency where fid = 22032;
delete from t_bcm_dimensionmodifylog where fmodelid = 22001;
delete from t_bcm_structofent where fmodelid = 22001;
delete from t_bcm_currencymembertree where fmodelid = 22001;
delete from t_bcm_structofdefined where fmodelid = 22001;
delete from t_bcm_structofaccount where fmodelid = 22001;
delete from t_bcm_structofICEntity where fmodelid = 22001;
delete from t_bcm_mycompanymembertree where fmodelid = 22001;
delete from t_bcm_periodmembertree where fmodelid = 22001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype, fstartfy, fbeginyearofmonth, fbeginperiod) values (22001, 'SD22', 'SD22S', 'SD22', '1', '30', '0', 1);
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (22020, 22001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1), (22021, 22001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (22022, 22001, 'Product', 'Product', 'UD1', 'bcm_userdefinedmembertree', 9), (22023, 22001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 3),
 (22024, 22001, 'InternalCompany', 'InternalCompany', 'I', 'bcm_icmembertree', 4), (22025, 22001, 'MyCompany', 'MyCompany', 'MC', 'bcm_mycompanymembertree', 5),
 (22026, 22001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 6);
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid, fnumber) values (22030, 22001, 22020, 'S22');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable) values (22031, 22001, 'initNewlyAdded', '1', 1, '1', '1');
insert into t_bd_currency (fid, fnumber, fname, fstatus, fenable) values (22032, 'CNY', 'CNY', 'C', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcslschemeid) values
 (22100, 22001, 22020, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 22030), (22101, 22001, 22020, 'P22', 'P22', 22100, 'Entity!P22', 2, 1, '1', '1', 22030);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22110, 22001, 22021, 'Currency', 'Currency', 0, 'Currency', 1, 1, '1', '1');
insert into t_bcm_structofdefined (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22120, 22001, 22022, 'Product', 'Product', 0, 'Product', 1, 1, '0', '1'), (22121, 22001, 22022, 'G22', 'G22', 22120, 'Product!G22', 2, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22130, 22001, 22023, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'), (22131, 22001, 22023, 'A22', 'A22', 22130, 'Account!A22', 2, 1, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22140, 22001, 22024, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22160, 22001, 22026, 'Period', 'Period', 0, 'Period', 1, 1, '0', '1'), (22161, 22001, 22026, 'M01', 'M01', 22160, 'Period!M01', 2, 1, '1', '1');
insert into t_bcm_mycompanymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (22150, 22001, 22025, 'MyCompany', 'MyCompany', 0, 'MyCompany', 1, 1, '1', '1');
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200), default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200), storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60), profiles clob, primary key(cube, dim, member));
delete from olap_cube where cube = 'SD22';
delete from olap_dimension where cube = 'SD22';
delete from olap_member where cube = 'SD22';
insert into olap_cube values ('SD22', 'SD22');
insert into olap_dimension (cube, dim) values ('SD22','Entity'),('SD22','Currency'),('SD22','Product'),('SD22','Account'),('SD22','InternalCompany'),('SD22','MyCompany');
