-- Seed for the platform's upgrade run of kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService.
-- Model 41001 (online datasource, Entity dimension, root scheme, cube RCS1): its rate node R1 moves
-- under a new RateEntity, which is also made in the cube; the plain node E1 stays. Model 41002 has no Entity dimension: its run fails and rolls
-- back. Model 41003's prerequisite step P1 failed.
-- Model 41004, which a test adds, has no datasource row: it is skipped.
delete from t_bcm_model where fid between 41001 and 41004;
delete from t_epbs_datasource where fid = 41091;
delete from t_bcm_dimension where fid = 41011;
delete from t_bcm_cslscheme where fmodel between 41001 and 41003;
delete from t_bcm_structofent_bizchangerds where fid between 41031 and 41033;
delete from t_bcm_structofent where fmodelid between 41001 and 41003;
delete from t_bcm_entitymember where fmodelid between 41001 and 41003;
delete from t_bcm_upgradestatus where fmodelid between 41001 and 41003;
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200),
    default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200),
    storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60),
    profiles clob, primary key(cube, dim, member));
delete from olap_member where cube = 'RCS1';
delete from olap_dimension where cube = 'RCS1';
delete from olap_cube where cube = 'RCS1';
insert into olap_cube (cube) values ('RCS1');
insert into olap_dimension (cube, dim) values ('RCS1', 'Entity');
insert into olap_member (cube, dim, member) values ('RCS1', 'Entity', 'Entity');
insert into t_epbs_datasource (fid, fnumber, fserveraddress, fport, fusername, fpassword)
    values (41091, 'RDS', 'localhost', '1', 'admin', 'ERu63vsNmF3qQaIbvqzInA==');
insert into t_bcm_model (fid, fnumber, freporttype, fdatasource) values (41001, 'RCS1', '1', 41091);
insert into t_bcm_model (fid, fnumber, freporttype, fdatasource) values (41002, 'RCS2', '1', 41091);
insert into t_bcm_model (fid, fnumber, freporttype, fdatasource) values (41003, 'RCS3', '1', 41091);
insert into t_bcm_dimension (fid, fmodelid, fnumber) values (41011, 41001, 'Entity');
insert into t_bcm_cslscheme (fid, fmodel, fnumber) values (41021, 41001, 'root');
insert into t_bcm_structofent (fid, fmodelid, fnumber, flevel, flongnumber, fisexchangerate)
    values (41031, 41001, 'Entity', 1, 'Entity', '0');
insert into t_bcm_structofent (fid, fmodelid, fnumber, fparentid, flevel, flongnumber, fisexchangerate, fcreatetime)
    values (41032, 41001, 'R1', 41031, 2, 'Entity!R1', '1', '2025-01-02 00:00:00');
insert into t_bcm_structofent (fid, fmodelid, fnumber, fparentid, flevel, flongnumber, fisexchangerate)
    values (41033, 41001, 'E1', 41031, 2, 'Entity!E1', '0');
insert into t_bcm_upgradestatus (fid, fmodelid, fnumber, fstatus) values (41041, 41003, 'P1', 0);
