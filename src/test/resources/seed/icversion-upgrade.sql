-- Seed for: upgrade kd.fi.bcm.business.upgrade.ICVersionUpgradeService
-- Model ICV1 has CM060 on and the old tag expression on ICTotal: ICTotal and InternalCompany get the
-- slow-evolving tag expression. ICV2 has CM060 off and keeps the old one.
create table if not exists t_epbs_preset_param (fid bigint primary key, fnumber varchar);
create table if not exists t_epbs_param_set (fentryid bigint primary key, fid bigint, fmodelid bigint, fparams varchar);
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200),
    default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200),
    storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60),
    profiles clob, primary key(cube, dim, member));
delete from t_bcm_model where fid between 40901 and 40902;
delete from t_epbs_preset_param where fid = 40911;
delete from t_epbs_param_set where fid = 40911;
delete from olap_member where cube in ('ICV1', 'ICV2');
delete from olap_dimension where cube in ('ICV1', 'ICV2');
delete from olap_cube where cube in ('ICV1', 'ICV2');
insert into olap_cube (cube) values ('ICV1');
insert into olap_cube (cube) values ('ICV2');
insert into olap_dimension (cube, dim) values ('ICV1', 'InternalCompany');
insert into olap_dimension (cube, dim) values ('ICV2', 'InternalCompany');
insert into t_bcm_model (fid, fnumber, freporttype) values (40901, 'ICV1', '1');
insert into t_bcm_model (fid, fnumber, freporttype) values (40902, 'ICV2', '1');
insert into t_epbs_preset_param values (40911, 'CM060');
insert into t_epbs_param_set (fentryid, fid, fmodelid, fparams) values (40921, 40911, 40901, '1');
insert into t_epbs_param_set (fentryid, fid, fmodelid, fparams) values (40922, 40911, 40902, '0');
insert into olap_member (cube, dim, member, agg_tags, expr_type) values ('ICV1', 'InternalCompany', 'ICTotal', 'old', 'aggTagExpression.v1');
insert into olap_member (cube, dim, member, agg_tags, expr_type) values ('ICV1', 'InternalCompany', 'InternalCompany', 'old', 'aggTagExpression.v1');
insert into olap_member (cube, dim, member, agg_tags, expr_type) values ('ICV2', 'InternalCompany', 'ICTotal', 'old', 'aggTagExpression.v1');
