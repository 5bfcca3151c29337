-- Seed for: call kd.fi.bcm.business.erp.spi.BcmErpMcSnapshotService#createSnapshot (the distribution step)
-- Distribution scheme 20601 of model 20601 hands out the Entity dimension 20611, the entity member 20621 with its
-- children (range 30: G1 and its children S1, S2; all of the scheme 20625) and the check setting 20641.
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (20601, 'ERP26', 'ERP26', 'erp model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, fissysdimension) values
 (20611, 20601, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcslschemeid) values
 (20620, 20601, 20611, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 20625),
 (20621, 20601, 20611, 'G1', 'group', 20620, 'Entity!G1', 2, 1, '0', '1', 20625),
 (20622, 20601, 20611, 'S1', 'sub one', 20621, 'Entity!G1!S1', 3, 1, '1', '1', 20625),
 (20623, 20601, 20611, 'S2', 'sub two', 20621, 'Entity!G1!S2', 3, 2, '1', '1', 20625),
 (20624, 20601, 20611, 'X1', 'other', 20620, 'Entity!X1', 2, 2, '1', '1', 20625);
insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fname, fleftformula) values (20641, 20601, 'CS1', 'check one', 'v1');
insert into t_epbs_mc_scheme (fid, fmodelid) values (20601, 20601);
insert into t_epbs_mc_disschemedetail (fid, fschemeid, fentitynumber, fstrategynum, fbizid, fconfig) values
 (20651, 20601, 'bcm_dimension', 'bcm_dimension', 20611, ''),
 (20652, 20601, 'bcm_entitymembertree', 'bcm_member', 20621, '{"range":"30"}'),
 (20653, 20601, 'bcm_chkformulasetting', 'bcm_chk_setting', 20641, '');
