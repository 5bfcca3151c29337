-- Seed for: call kd.fi.bcm.business.erp.spi.BcmErpMcSnapshotService#createSnapshot, scheme 20602, beside erp-snapshot.sql
-- Scheme 20602 of model 20601 hands out the value PV1 (20661) of the Entity dimension's custom property 20662 and
-- the check template CT1 (20681) with its row, the configured business rule BR1 (20691) and the report template RT1 (20671) with its
-- viewpoint member S1 of the Entity dimension, its page member G1, its page property value PV1, its filter member S2,
-- its data area A1:B2 with the row member S1, and its spread (the area, whose line adds S1).
insert into t_bcm_definedproperty (fid, fmodelid, fdimensionid, fnumber, fpropertyn) values (20662, 20601, 20611, 'P1', 'property1');
insert into t_bcm_dpropertyvalue (fid, fmodelid, fdimensionid, fpropertyidid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf)
  values (20661, 20601, 20611, 20662, 'PV1', 'value one', 'P1!PV1', 1, 1, '1');
insert into t_bcm_checktmpl (fid, fmodelid, fnumber, fname, fbalance) values (20681, 20601, 'CT1', 'template one', '1');
-- CT1's row eliminates against the my-company member 29011, its detail scope is S2, its elimination scope S1
create table if not exists t_bcm_checktmpl_detail (fdetailid bigint not null primary key, fentryid bigint, fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
create table if not exists t_bcm_checktmpl_eldetail (fdetailid bigint not null primary key, fentryid bigint, fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
insert into t_bcm_checktmplentry (fentryid, fid, fseq, felim_mycompanyid) values (29001, 20681, 1, 29011);
insert into t_bcm_checktmpl_detail values (29002, 29001, 1, 20611, 10, 20623, 'entitytree');
insert into t_bcm_checktmpl_eldetail values (29003, 29001, 1, 20611, 10, 20622, 'elimentitytree');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fname, ftype, fcontent) values (20691, 20601, 'BR1', 'rule one', '2', 'r1');
insert into t_bcm_bizruleentity_entryentity (fentryid, fid, fseq, flogic_expression) values (20692, 20691, 1, 'e1');
insert into t_bcm_template (fid, fmodelid, fnumber, fname, fdata, frptdata) values (20671, 20601, 'RT1', 'report one', '{"sheets":[{"name":"Sheet1","cells":[{"r":0,"c":0,"v":"cash"}]}],"areas":[{"areaRange":"A1:B2","startPosition":"A1","basePoints":[{"dynaRange":"A2:B2","directHoriz":false,"lines":[{"dimension":{"number":"Entity","name":"Entity","entity":"bcm_entitymembertree"},"floated":true,"offset":0,"memberAddOf":{"id":20622,"number":"S1","name":"sub one"},"scopes":[]}]}]}]}', '{"sheets":[{"name":"Sheet1","cells":[{"r":0,"c":0,"v":"cash"}]}],"areas":[{"areaRange":"A1:B2","startPosition":"A1","basePoints":[{"dynaRange":"A2:B2","directHoriz":false,"lines":[{"dimension":{"number":"Entity","name":"Entity","entity":"bcm_entitymembertree"},"floated":true,"offset":0,"memberAddOf":{"id":20622,"number":"S1","name":"sub one"},"scopes":[]}]}]}]}');
insert into t_bcm_template_viewpointmembentry (fentryid, fid, fseq, fviewdimensionid, fviewmembid) values (20672, 20671, 1, 20611, 20622);
insert into t_bcm_template_pagemembentry (fentryid, fid, fseq, fpagedimensionid, fpagemembid) values (20675, 20671, 1, 20611, 20621);
insert into t_bcm_template_pagepropentry (fentryid, fid, fseq, fpagepropdimid, fpropertyid, fmembpropid) values (20676, 20671, 1, 20611, 20662, 20661);
insert into t_bcm_template_filtermembentry (fentryid, fid, fseq, ffilterdimensionid, ffiltermembid) values (20677, 20671, 1, 20611, 20623);
insert into t_bcm_template_areapositionentry (fentryid, fid, fseq, fareaposition) values (20673, 20671, 1, 'A1:B2');
insert into t_bcm_template_areapositionentry_rowmembdetail (fentryid, fid, fseq, frowdimensionid, frowmembid) values (20674, 20673, 1, 20611, 20622);
insert into t_epbs_mc_scheme (fid, fmodelid) values (20602, 20601);
insert into t_epbs_mc_disschemedetail (fid, fschemeid, fentitynumber, fstrategynum, fbizid, fconfig) values
 (20654, 20602, 'bcm_definedpropertyvalue#Entity', 'bcm_custom_property', 20661, ''),
 (20655, 20602, 'bcm_checktmpl', 'bcm_check_template', 20681, ''),
 (20656, 20602, 'bcm_bizruleentityconfig', 'bcm_biz_rule', 20691, ''),
 (20657, 20602, 'bcm_templateentity', 'bcm_report_template', 20671, '');
