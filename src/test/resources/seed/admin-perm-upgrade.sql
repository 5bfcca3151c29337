-- Seed for the admin permission upgrade (CMAdminPermUpgradeService): the cm admin role holds one item
-- of the permission file, one item the file doesn't define (revoked) and a row of another app (kept);
-- the rpt admin role holds the same undefined item.
delete from t_perm_rolepermdetial where froleid in ('cm_admin', 'rpt_admin');
insert into t_perm_rolepermdetial values ('ap-1', 'cm_admin', 'cm', 'bcm_templatelist', '47150e89000000ac');
insert into t_perm_rolepermdetial values ('ap-2', 'cm_admin', 'cm', 'bcm_templatelist', 'GONE');
insert into t_perm_rolepermdetial values ('ap-3', 'cm_admin', 'eb', 'bcm_templatelist', 'GONE');
insert into t_perm_rolepermdetial values ('ap-4', 'rpt_admin', 'rpt', 'bcm_templatelist', 'GONE');
