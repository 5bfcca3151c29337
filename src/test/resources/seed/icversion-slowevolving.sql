-- Seed for: call kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper#batchSynchroMemberSlowEvolving 29101
-- Model ICS1 has CM060 (intercompany versions) on; its internal company IC_A, shared under ICOEntity (a
-- version member), has a forbidden record of type 0 from 2023-03-10 on, IC_B none.
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null, fparams clob, primary key (fmodelid, fnumber));
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200),
    default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000), primary key(cube, dim));
create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200),
    storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60),
    profiles clob, primary key(cube, dim, member));
delete from olap_member where cube = 'ICS1';
delete from olap_dimension where cube = 'ICS1';
delete from olap_cube where cube = 'ICS1';
insert into olap_cube (cube) values ('ICS1');
insert into olap_dimension (cube, dim) values ('ICS1', 'InternalCompany');
insert into olap_member (cube, dim, member) values ('ICS1', 'InternalCompany', 'InternalCompany'), ('ICS1', 'InternalCompany', 'ICTotal'),
  ('ICS1', 'InternalCompany', 'ICEntity'), ('ICS1', 'InternalCompany', 'ICOEntity'), ('ICS1', 'InternalCompany', 'ICNone'),
  ('ICS1', 'InternalCompany', 'IC_A'), ('ICS1', 'InternalCompany', 'IC_B');
insert into t_bcm_model (fid, fnumber, freporttype) values (29101, 'ICS1', '1');
insert into epbs_paramsetting (fmodelid, fnumber, fparams) values (29101, 'CM060', 'true');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension)
  values (29131, 29101, 'InternalCompany', 'bcm_icmembertree', 1, 'internalcompany', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
  (29141, 29101, 29131, 'InternalCompany', 'IC', 0, 'InternalCompany', 1, 1, '0', '1'),
  (29142, 29101, 29131, 'ICEntity', 'internal', 29141, 'InternalCompany!ICEntity', 2, 1, '0', '1'),
  (29143, 29101, 29131, 'IC_A', 'a', 29142, 'InternalCompany!ICEntity!IC_A', 3, 1, '1', '1'),
  (29144, 29101, 29131, 'IC_B', 'b', 29142, 'InternalCompany!ICEntity!IC_B', 3, 2, '1', '1'),
  (29146, 29101, 29131, 'ICOEntity', 'external', 29141, 'InternalCompany!ICOEntity', 2, 2, '0', '1'),
  (29147, 29101, 29131, 'IC_A', 'a', 29146, 'InternalCompany!ICOEntity!IC_A', 3, 1, '1', '3');
insert into t_bcm_structofICEntity_forbiddenrecords (fentryid, fid, fseq, fforbiddeneffdate, fforbiddentype)
  values (29145, 29143, 1, '2023-03-10 00:00:00', '0');
