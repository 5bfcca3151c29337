-- Seed for the permission item upgrades (CarrySettingCopy, CheckUpdateRecordPerm, adjust.AdjustLayoutPerm):
-- the platform's role permission detail table (new layout: the role on each row). Role pu1 holds
-- the source item only, pu2 both items already, pu3 another item of the source form.
create table if not exists t_perm_rolepermdetial (fid varchar(36) not null primary key, froleid varchar(36),
  fbizappid varchar(36), fentitytypeid varchar(64), fpermitemid varchar(36));
delete from t_perm_rolepermdetial where froleid like 'pu%';
insert into t_perm_rolepermdetial values ('pu-c1', 'pu1', 'bcm', 'bcm_carrylist', '590CU52+C=N0');
insert into t_perm_rolepermdetial values ('pu-c2', 'pu2', 'bcm', 'bcm_carrylist', '590CU52+C=N0');
insert into t_perm_rolepermdetial values ('pu-c3', 'pu2', 'bcm', 'bcm_carrylist', '/=NAF=U/PB06');
insert into t_perm_rolepermdetial values ('pu-c4', 'pu3', 'bcm', 'bcm_carrylist', 'OTHERITEM');
insert into t_perm_rolepermdetial values ('pu-k1', 'pu1', 'bcm', 'bcm_checkmainpage', '5GI9E6VO0PKO');
insert into t_perm_rolepermdetial values ('pu-k4', 'pu3', 'bcm', 'bcm_checkmainpage', 'OTHERITEM');
insert into t_perm_rolepermdetial values ('pu-a1', 'pu1', 'bcm', 'bcm_adjpagelayoutsetlist', '47150e89000000ac');
insert into t_perm_rolepermdetial values ('pu-a2', 'pu2', 'bcm', 'bcm_adjpagelayoutsetlist', '47150e89000000ac');
insert into t_perm_rolepermdetial values ('pu-a3', 'pu2', 'bcm', 'bcm_rptadjust_list', '47150e89000000ac');
insert into t_perm_rolepermdetial values ('pu-a4', 'pu3', 'bcm', 'bcm_rptadjust_list', 'OTHERITEM');
