-- Model XP94 (94001): Entity (94010) with org view V94 (94050, a root scheme), Currency, Scenario, Year, Period.
-- Entity > GRP (V94, CNY) > A (CNY, added and in CNY from 2025-01-01, named "a old"/ao up to 2025-03-31, then
-- "company a"/ca), B (HKD, an outer org through its entity part, added, in HKD and named "company b"/cb from 2025-10-01). Scenario Actual, year FY2025, period M06 (June); change type initNewlyAdded.
-- Data permissions: user p1 read-write on class K1, user group PG read-only on K2; one of model XP95 for p2.
-- Export templates 94702 (org form) and 94701 (permission form).
delete from t_bcm_model where fid in (94001, 94002);
delete from t_bcm_dimension where fid between 94010 and 94014;
delete from t_bcm_cslscheme where fid = 94050;
delete from t_bcm_currencymembertree where fid between 94110 and 94112;
delete from t_bcm_entitymemberpart where fid = 94190;
delete from t_bcm_structofent where fid between 94100 and 94103;
delete from t_bcm_structofent_bizchangerds where fid between 94100 and 94103;
delete from t_bcm_structofent_currencychangerds where fid between 94100 and 94103;
create table if not exists t_bcm_entitynamerecord (fentityid bigint primary key, fid bigint, fseq int, fname varchar, fsimplename varchar, fnameeffdate timestamp, fnameexpdate timestamp);
create table if not exists t_bcm_entitynamerecord_l (fpkid varchar(64) primary key, fentityid bigint, flocaleid varchar(16), fname varchar, fsimplename varchar);
delete from t_bcm_entitynamerecord_l where fentityid between 94231 and 94233;
delete from t_bcm_entitynamerecord where fid between 94100 and 94103;
delete from t_bcm_scenemembertree where fid = 94120;
delete from t_bcm_fymembertree where fid = 94130;
delete from t_bcm_periodmembertree where fid = 94141;
delete from t_bcm_invchangetype where fid = 94601;
delete from t_bos_user where fid in (94901, 94902);
delete from t_bos_usergroup where fid = 94951;
delete from t_bcm_permissionclass where fid between 94801 and 94803;
delete from t_bcm_auth_info where fid between 94851 and 94853;
delete from t_bos_entityobject where fid in (94700, 94710);
delete from t_bos_importtemplate where fid in (94701, 94702);
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (94001, 'XP94', 'XP94S', 'export model'), (94002, 'XP95', 'XP95S', 'other');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, fopendimview) values
 (94010, 94001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, '0'),
 (94011, 94001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2, '0'),
 (94012, 94001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 4, '0'),
 (94013, 94001, 'Year', 'Year', 'Y', 'bcm_fymembertree', 5, '0'),
 (94014, 94001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 6, '0');
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid, fnumber, fname, fparent, flongnumber, flevel, fnodetype, fisleaf) values
 (94050, 94001, 94010, 'V94', 'view 94', 0, 'V94', 1, '0', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (94110, 94001, 94011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (94111, 94001, 94011, 'CNY', 'yuan', 94110, 'Currency!CNY', 2, 1, '1', '1'),
 (94112, 94001, 94011, 'HKD', 'hk dollar', 94110, 'Currency!HKD', 2, 2, '1', '1');
insert into t_bcm_entitymemberpart (fid, fisouterorg) values (94190, '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcslschemeid, fcurrencyid, fstatus, fisexchangerate, fentitypartid, fshownumber) values
 (94100, 94001, 94010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0, 0, 'C', '0', 0, 'Entity'),
 (94101, 94001, 94010, 'GRP', 'group', 94100, 'Entity!GRP', 2, 1, '0', '2', 94050, 94111, 'C', '0', 0, 'GRP'),
 (94102, 94001, 94010, 'A', 'company a', 94101, 'Entity!GRP!A', 3, 1, '1', '2', 94050, 94111, 'C', '0', 0, 'A'),
 (94103, 94001, 94010, 'B', 'company b', 94101, 'Entity!GRP!B', 3, 2, '1', '2', 94050, 94112, 'C', '0', 94190, 'B');
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate, fbizexpdate) values
 (94211, 94102, 1, 'initNewlyAdded', '2025-01-01 00:00:00', null),
 (94212, 94103, 1, 'initNewlyAdded', '2025-10-01 00:00:00', null);
insert into t_bcm_structofent_currencychangerds (fentryid, fid, fseq, fcurrencyrdsid, fcurrencyeffdate, fcurrencyexpdate) values
 (94221, 94102, 1, 94111, '2025-01-01 00:00:00', null),
 (94222, 94103, 1, 94112, '2025-10-01 00:00:00', null);
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 94001;
insert into t_bcm_entitynamerecord (fentityid, fid, fseq, fname, fsimplename, fnameeffdate, fnameexpdate) values
 (94231, 94102, 1, 'a old', 'ao', '2025-01-01 00:00:00', '2025-03-31 00:00:00'),
 (94232, 94102, 2, 'company a', 'ca', '2025-04-01 00:00:00', null),
 (94233, 94103, 1, 'company b', 'cb', '2025-10-01 00:00:00', null);
insert into t_bcm_entitynamerecord_l (fpkid, fentityid, flocaleid, fname, fsimplename) select fentityid, fentityid, 'zh_CN', fname, fsimplename from t_bcm_entitynamerecord where fid between 94100 and 94103;
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (94120, 94001, 94012, 'Actual', 'actual', 0, 'Actual', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (94130, 94001, 94013, 'FY2025', '2025', 0, 'FY2025', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (94141, 94001, 94014, 'M06', 'June', 0, 'M06', 1, 6, '1', '1', '6', '1', '6', '30');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values (94601, 94001, 'initNewlyAdded', 'newly added', '1', 1, '1', '1');
insert into t_bos_user (fid, fnumber, fname, fusername) values (94901, 'p1', 'user p1', 'p1'), (94902, 'p2', 'user p2', 'p2');
insert into t_bos_usergroup (fid, fnumber, fname) values (94951, 'PG', 'group pg');
insert into t_bcm_permissionclass (fid, fmodelid, fnumber, fname) values (94801, 94001, 'K1', 'class 1'), (94802, 94001, 'K2', 'class 2'), (94803, 94002, 'K1', 'class 1');
insert into t_bcm_auth_info (fid, fmodelid, fauthclassid, fusers, fusertype, fdata_auth) values
 (94851, 94001, 94801, 94901, 'bos_user', '2'),
 (94852, 94001, 94802, 94951, 'bos_usergroup', '3'),
 (94853, 94002, 94803, 94902, 'bos_user', '2');
insert into t_bos_entityobject (fid, fnumber, fname) values (94700, 'bcm_entitymembertree', 'org'), (94710, 'bcm_auth_info', 'data permission');
insert into t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) values
 (94702, 'ORG94', 'orgs', 94700, 'IMPT'), (94701, 'AUTH94', 'permissions', 94710, 'IMPT');
