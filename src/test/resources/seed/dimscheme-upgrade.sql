-- Seed for: upgrade kd.fi.bcm.business.upgrade.DimSchemeUpgradeService
-- Model 3101's Entity dimension is not yet opened for views: its unbound scheme 3121 gets bound,
-- the bound 3122 keeps its dimension. Model 3102's Entity dimension is already opened, so its
-- unbound scheme 3123 stays unbound.
delete from t_bcm_dimension where fid between 3111 and 3113;
delete from t_bcm_cslscheme where fid between 3121 and 3123;
insert into t_bcm_dimension (fid, fmodelid, fnumber, fopendimview) values (3111, 3101, 'Entity', '0');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fopendimview) values (3112, 3102, 'Entity', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fopendimview) values (3113, 3101, 'Account', '0');
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid) values (3121, 3101, 0);
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid) values (3122, 3101, 999);
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid) values (3123, 3102, 0);
