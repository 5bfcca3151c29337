-- Seed for: InvShareRelaHelper.save. Model 88001 (IV88): Entity > H88 (CNY) > J88 (CNY), independent legal internal
-- orgs; intercompany members H88, J88 and the outside holder OUT88; currencies CNY, USD; change types initNewlyAdded
-- and ADD88; share case defaultInvest (88050). H88 holds 60% of J88 since 2025-12-31.
delete from t_bcm_model where fid = 88001;
delete from t_bcm_dimension where fmodelid = 88001;
delete from t_bcm_currencymembertree where fmodelid = 88001;
delete from t_bcm_structofent where fmodelid = 88001;
delete from t_bcm_structofICEntity where fmodelid = 88001;
delete from t_bcm_invchangetype where fmodelid = 88001;
delete from t_bcm_invsharecase where fmodelid = 88001;
delete from t_bcm_invsharerela where fmodelid = 88001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (88001, 'IV88', 'IV88', 'invest model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (88010, 88001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (88011, 88001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (88012, 88001, 'InternalCompany', 'InternalCompany', 'IC', 'bcm_icmembertree', 3);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (88110, 88001, 88011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (88111, 88001, 88011, 'CNY', 'CNY', 88110, 'Currency!CNY', 2, 1, '1', '1'),
 (88112, 88001, 88011, 'USD', 'USD', 88110, 'Currency!USD', 2, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 88001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid, fisindependentorg, fisinnerorg) values
 (88100, 88001, 88010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0, '0', '0'),
 (88101, 88001, 88010, 'H88', 'H88', 88100, 'Entity!H88', 2, 1, '0', '1', 88111, '1', '1'),
 (88102, 88001, 88010, 'J88', 'J88', 88101, 'Entity!H88!J88', 3, 1, '1', '1', 88111, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (88120, 88001, 88012, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '0', '1'),
 (88121, 88001, 88012, 'H88', 'H88', 88120, 'ICEntity!H88', 2, 1, '1', '1'),
 (88122, 88001, 88012, 'J88', 'J88', 88120, 'ICEntity!J88', 2, 2, '1', '1'),
 (88124, 88001, 88012, 'OUT88', 'OUT88', 88120, 'ICEntity!OUT88', 2, 3, '1', '1');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values
 (88130, 88001, 'initNewlyAdded', 'new', '1', 1, '1', '1'),
 (88131, 88001, 'ADD88', 'more shares', '1', 2, '0', '1');
insert into t_bcm_invsharecase (fid, fmodelid, fnumber) values (88050, 88001, 'defaultInvest');
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, finvchangetypeid, finvestdate, fsharescale, fchangescale, finvestamount, fiscontrol, fisout, fholderecid, finvcompanycurrencyid) values
 (88201, 88001, 88050, 88121, 88102, 88130, '2025-12-31', 60, 60, 600, '1', '1', 88111, 88111);
