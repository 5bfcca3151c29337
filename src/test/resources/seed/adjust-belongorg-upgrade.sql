-- Seed for: upgrade kd.fi.bcm.business.upgrade.adjust.AdjustBelongOrgUpgradeService
-- 40511 (relation process ADJ) keeps its own org; 40512 (entered per entity) and 40513 (linkage)
-- take the org of their matching entries; 40514 has no entries and stays. The old list row goes.
delete from t_bcm_adbelongorglist;
delete from t_bcm_rptadjust where fid between 40511 and 40514;
delete from t_bcm_rptadjustdata where fid between 40521 and 40524;
insert into t_bcm_adbelongorglist (fid, fentryid, fbelongorgid) values (40512, 40599, 999);
insert into t_bcm_rptadjust (fid, fmodelid, fprocess, fbelongorg, fentity, fentrysource) values (40511, 40501, 'ADJ', 40591, 40591, '1');
insert into t_bcm_rptadjust (fid, fmodelid, fprocess, fbelongorg, fentity, fentrysource) values (40512, 40501, 'IRpt', 0, 0, '1');
insert into t_bcm_rptadjust (fid, fmodelid, fprocess, fbelongorg, fentity, fentrysource) values (40513, 40501, 'IRpt', 0, 0, '2');
insert into t_bcm_rptadjust (fid, fmodelid, fprocess, fbelongorg, fentity, fentrysource) values (40514, 40501, 'IRpt', 40595, 40595, '1');
insert into t_bcm_rptadjustdata (fid, fadjustid, forgid, fentrysource) values (40521, 40512, 40592, '1');
insert into t_bcm_rptadjustdata (fid, fadjustid, forgid, fentrysource) values (40522, 40512, 40594, '2');
insert into t_bcm_rptadjustdata (fid, fadjustid, forgid, fentrysource) values (40523, 40513, 40593, '2');
insert into t_bcm_rptadjustdata (fid, fadjustid, forgid, fentrysource) values (40524, 40513, 40594, '1');
