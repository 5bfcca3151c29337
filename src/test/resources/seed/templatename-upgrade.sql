-- Seed for: upgrade kd.fi.bcm.business.upgrade.TemplateNameUpgradeService
-- 40401's blank zh_CN name is filled, 40402's zh_CN name is kept, 40403 (English only) gets a zh_CN row.
delete from t_bcm_template_l where fid between 40401 and 40403;
delete from t_bcm_template where fid between 40401 and 40403;
insert into t_bcm_template (fid, fname, feditdescription) values (40401, 'Balance', 'e1');
insert into t_bcm_template (fid, fname, feditdescription) values (40402, 'Profit', 'e2');
insert into t_bcm_template (fid, fname, feditdescription) values (40403, 'Cash', 'e3');
insert into t_bcm_template_l (fpkid, fid, flocaleid, fname) values ('40411', 40401, 'zh_CN', ' ');
insert into t_bcm_template_l (fpkid, fid, flocaleid, fname) values ('40412', 40402, 'zh_CN', 'kept');
insert into t_bcm_template_l (fpkid, fid, flocaleid, fname) values ('40413', 40403, 'en_US', 'Cash EN');
