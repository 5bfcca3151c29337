-- Base data mapping rules of model 76001: BDM76 (enabled) maps bd_material, BDM76OFF (disabled) bd_customer.
-- Subscriptions of the base data import plug-in: E1 (material, off), E2 (customer, on); E3 another class's (on).
delete from t_bos_entityobject where fid in (76711, 76712);
delete from t_bcm_bdmapping where fid in (76721, 76722);
delete from t_bcm_bdmapping_entryentity where fid in (76721, 76722);
delete from t_evt_subscription where fid between 76731 and 76733;
insert into t_bos_entityobject (fid, fnumber, fname) values (76711, 'bd_material', 'material'), (76712, 'bd_customer', 'customer');
insert into t_bcm_bdmapping (fid, fmodelid, fnumber, fstatus) values (76721, 76001, 'BDM76', '1'), (76722, 76001, 'BDM76OFF', '0');
insert into t_bcm_bdmapping_entryentity (fentryid, fid, fseq, fconfigid) values (76723, 76721, 1, 76711), (76724, 76722, 1, 76712);
insert into t_evt_subscription (fid, fnumber, feventnumber, fservicenumber, fserviceconfig, fstatus) values
 (76731, 'E1', 'bd_material.afteraddevent', 'executePlugin', '{"value":{"appid":"cm","class":"kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin"}}', '0'),
 (76732, 'E2', 'bd_customer.afterupdateevent', 'executePlugin', '{"value":{"appid":"cm","class":"kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin"}}', '1'),
 (76733, 'E3', 'bd_customer.afteraddevent', 'executePlugin', '{"value":{"appid":"cm","class":"other.Plugin"}}', '1');
