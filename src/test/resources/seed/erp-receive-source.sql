-- Seed for: call kd.fi.bcm.business.erp.spi.BcmErpMcSnapshotService#createSnapshot, scheme 20602, beside erp-snapshot.sql
-- Scheme 20602 of model 20601 hands out the value PV1 (20661) of the Entity dimension's custom property 20662 and
-- the check template CT1 (20681) and the configured business rule BR1 (20691).
insert into t_bcm_definedproperty (fid, fmodelid, fdimensionid, fnumber, fpropertyn) values (20662, 20601, 20611, 'P1', 'property1');
insert into t_bcm_dpropertyvalue (fid, fmodelid, fdimensionid, fpropertyidid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf)
  values (20661, 20601, 20611, 20662, 'PV1', 'value one', 'P1!PV1', 1, 1, '1');
insert into t_bcm_checktmpl (fid, fmodelid, fnumber, fname, fbalance) values (20681, 20601, 'CT1', 'template one', '1');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fname, ftype, fcontent) values (20691, 20601, 'BR1', 'rule one', '2', 'r1');
insert into t_bcm_bizruleentity_entryentity (fentryid, fid, fseq, flogic_expression) values (20692, 20691, 1, 'e1');
insert into t_epbs_mc_scheme (fid, fmodelid) values (20602, 20601);
insert into t_epbs_mc_disschemedetail (fid, fschemeid, fentitynumber, fstrategynum, fbizid, fconfig) values
 (20654, 20602, 'bcm_definedpropertyvalue#Entity', 'bcm_custom_property', 20661, ''),
 (20655, 20602, 'bcm_checktmpl', 'bcm_check_template', 20681, ''),
 (20656, 20602, 'bcm_bizruleentityconfig', 'bcm_biz_rule', 20691, '');
