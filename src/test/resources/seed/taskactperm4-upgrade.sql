-- Seed for: upgrade kd.fi.bcm.business.upgrade.PermissionClassAddTaskActPermUpgradeService4
-- Role up4a holds the trade offset paper list item (group 4): it gets the task activity item.
-- Role up4b holds the same item on the check page (group 3): it gets nothing.
create table if not exists t_perm_rolepermdetial (fid varchar(36) not null primary key, froleid varchar(36),
  fbizappid varchar(36), fentitytypeid varchar(64), fpermitemid varchar(36));
delete from t_perm_rolepermdetial where froleid like 'up4%';
insert into t_perm_rolepermdetial values ('up4-1', 'up4a', 'bcm', 'bcm_intrreportlist', '47150e89000000ac');
insert into t_perm_rolepermdetial values ('up4-2', 'up4b', 'bcm', 'bcm_checkmainpage', '47150e89000000ac');
