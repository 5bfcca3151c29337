-- Model 35001 (HC35), view V35 (35060): Entity > G35 (control org H35) > H35, A35, B35; intercompany members H35, A35,
-- B35; S35 / FY2026 / M05, M06 (2026-06-01 .. 30); all orgs set up 2025-01-01. Share case 35050: H35 in A35 60% (2025-12-31),
-- +20 to 80% on 2026-06-10 (ADD35); A35 in B35 50% (2026-03-31). Case 35051: H35 in A35 90%.
delete from t_bcm_model where fid = 35001;
delete from t_bcm_dimension where fmodelid = 35001;
delete from t_bcm_currencymembertree where fmodelid = 35001;
delete from t_bcm_cslscheme where fmodel = 35001;
delete from t_bcm_structofent where fmodelid = 35001;
delete from t_bcm_structofICEntity where fmodelid = 35001;
delete from t_bcm_scenemembertree where fmodelid = 35001;
delete from t_bcm_fymembertree where fmodelid = 35001;
delete from t_bcm_periodmembertree where fmodelid = 35001;
delete from t_bcm_invchangetype where fmodelid = 35001;
delete from t_bcm_structofent_bizchangerds where fentryid between 35811 and 35814;
delete from t_bcm_invsharecase where fmodelid = 35001;
delete from t_bcm_invsharerela where fmodelid = 35001;
delete from t_bcm_invrelation where fmodelid = 35001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (35001, 'HC35', 'HC35', 'host calls', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
 (35010, 35001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
 (35011, 35001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2, 'currency', '1'),
 (35012, 35001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3, 'scenario', '1'),
 (35013, 35001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4, 'year', '1'),
 (35014, 35001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5, 'period', '1'),
 (35018, 35001, 'InternalCompany', 'InternalCompany', 'IC', 'bcm_icmembertree', 6, 'internalcompany', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (35110, 35001, 35011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (35111, 35001, 35011, 'CNY', 'CNY', 35110, 'Currency!CNY', 2, 1, '1', '1');
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid, fnumber, fname) values (35060, 35001, 35010, 'V35', 'view 35');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid, fcslschemeid, fctrlorgid) values
 (35100, 35001, 35010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0, 0, 0),
 (35101, 35001, 35010, 'G35', 'G35', 35100, 'Entity!G35', 2, 1, '0', '1', 35111, 35060, 35102),
 (35102, 35001, 35010, 'H35', 'H35', 35101, 'Entity!G35!H35', 3, 1, '1', '1', 35111, 35060, 0),
 (35103, 35001, 35010, 'A35', 'A35', 35101, 'Entity!G35!A35', 3, 2, '1', '1', 35111, 35060, 0),
 (35104, 35001, 35010, 'B35', 'B35', 35101, 'Entity!G35!B35', 3, 3, '1', '1', 35111, 35060, 0);
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (35190, 35001, 35018, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '0', '1'),
 (35191, 35001, 35018, 'H35', 'H35', 35190, 'ICEntity!H35', 2, 1, '1', '1'),
 (35192, 35001, 35018, 'A35', 'A35', 35190, 'ICEntity!A35', 2, 2, '1', '1'),
 (35193, 35001, 35018, 'B35', 'B35', 35190, 'ICEntity!B35', 2, 3, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (35120, 35001, 35012, 'S35', 'S35', 0, 'S35', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (35130, 35001, 35013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (35140, 35001, 35014, 'M05', 'M05', 0, 'M05', 1, 1, '1', '1', '5', '1', '5', '31'),
 (35141, 35001, 35014, 'M06', 'M06', 0, 'M06', 1, 2, '1', '1', '6', '1', '6', '30');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values
 (35621, 35001, 'initNewlyAdded', 'new', '1', 1, '1', '1'), (35622, 35001, 'ADD35', 'more shares', '0', 2, '0', '1');
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate) values
 (35811, 35101, 1, 'initNewlyAdded', '2025-01-01'), (35812, 35102, 1, 'initNewlyAdded', '2025-01-01'),
 (35813, 35103, 1, 'initNewlyAdded', '2025-01-01'), (35814, 35104, 1, 'initNewlyAdded', '2025-01-01');
create table if not exists t_bcm_entitynamerecord (fentityid bigint primary key, fid bigint, fseq int, fname varchar, fsimplename varchar, fnameeffdate timestamp, fnameexpdate timestamp);
create table if not exists t_bcm_entitynamerecord_l (fpkid varchar(64) primary key, fentityid bigint, flocaleid varchar(16), fname varchar, fsimplename varchar);
delete from t_bcm_entitynamerecord_l where fentityid between 35821 and 35824;
delete from t_bcm_entitynamerecord where fentityid between 35821 and 35824;
insert into t_bcm_entitynamerecord (fentityid, fid, fseq, fname, fnameeffdate) values
 (35821, 35101, 1, 'G35', '2025-01-01'), (35822, 35102, 1, 'H35', '2025-01-01'), (35823, 35103, 1, 'A35', '2025-01-01'), (35824, 35104, 1, 'B35', '2025-01-01');
insert into t_bcm_entitynamerecord_l (fpkid, fentityid, flocaleid, fname) select fentityid, fentityid, 'zh_CN', fname from t_bcm_entitynamerecord where fentityid between 35821 and 35824;
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 35001;
insert into t_bcm_invsharecase (fid, fmodelid, fnumber, fname) values (35050, 35001, 'C35', 'case 35'), (35051, 35001, 'C35B', 'case 35b');
insert into t_bcm_invsharerela (fid, fmodelid, fsharecaseid, fshareholderid, finvesteecompanyid, finvchangetypeid, finvestdate, fsharescale, fchangescale, fdseq, fisout, fisusedinvrule) values
 (35201, 35001, 35050, 35191, 35103, 35621, '2025-12-31', 60, 60, 1, '1', '0'),
 (35202, 35001, 35050, 35191, 35103, 35622, '2026-06-10', 80, 20, 1, '1', '0'),
 (35203, 35001, 35050, 35192, 35104, 35621, '2026-03-31', 50, 50, 1, '1', '0'),
 (35204, 35001, 35051, 35191, 35103, 35621, '2026-03-31', 90, 90, 1, '1', '0');
