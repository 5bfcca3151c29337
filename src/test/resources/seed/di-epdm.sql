-- After di-integration.sql (model DI85). Scheme 89100 (EPM85) imports the rows of data-platform model GL89 (89530),
-- whose rows the stand-in keeps in table t_epdm_GL89 (its fields: id, the primary key, acct, org, fys, pers, amount).
-- Account 1001 maps to A1 and 2001..2999 to A2, any org to the entity of the same number (CNY, IRpt), fys 2085 to
-- FY85 and pers 01 as well as pers 13 to M85. Its import table for FY85/M85 is not made yet. Execution record 89900 of
-- E85 waits.
delete from t_epdm_dm where fid = 89530;
drop table if exists t_epdm_GL89;
delete from t_bcm_isproduct where fid = 89090;
delete from t_bcm_isscheme where fid = 89100;
delete from t_bcm_isbaseentlist where fid between 89200 and 89209;
delete from t_bcm_isdimmap_isdimmapsrcentry where fid between 89300 and 89309;
delete from t_bcm_isdimmap_isdimmaptargentry where fid between 89300 and 89309;
delete from t_bcm_isdimmap where fid between 89300 and 89309;
delete from t_bcm_isgroupmap_isgroupsrcmapentry where fid between 89400 and 89499;
delete from t_bcm_isgroupmap_isgrouptargmapentry where fid between 89400 and 89499;
delete from t_bcm_isgroupmap where fid between 89400 and 89499;
delete from t_bcm_isschemeexecuterec where fid = 89900;
insert into t_epdm_dm (fid, fnumber) values (89530, 'GL89');
create table t_epdm_GL89 (id bigint primary key, acct varchar(50), org varchar(50), fys varchar(10), pers varchar(10), amount decimal(23,10));
-- Four rows of E85 in 2085/01 (9999 mapped by no rule) and 1200 of account 1001 in 2085/13, more than a page of the
-- import; one row of E86, one of 2084 and one of period 02, which the filters leave out.
insert into t_epdm_GL89 values (1, '1001', 'E85', '2085', '01', 100), (2, '2500', 'E85', '2085', '01', 200),
 (3, '2600', 'E85', '2085', '01', 25), (4, '9999', 'E85', '2085', '01', 50), (5, '1001', 'E86', '2085', '01', 999),
 (6, '1001', 'E85', '2084', '01', 7), (7, '1001', 'E85', '2085', '02', 7);
insert into t_epdm_GL89 select x + 100, '1001', 'E85', '2085', '13', 1 from system_range(1, 1200);
insert into t_bcm_isproduct (fid, fnumber) values (89090, 'DI_EPMMODEL');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fissrcid, fistargid, fsinglemetric, fenable, fepmmodel)
 values (89100, 85001, 'EPM85', 89090, 85091, 'amount', '1', 89530);
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber) values (89200, 89100, 'acct'), (89201, 89100, 'org'), (89202, 89100, 'fys'),
 (89203, 89100, 'pers'), (89204, 89100, 'amount'), (89205, 89100, 'id');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values
 (89300, 89100, 'Account-acct', '1', 1), (89301, 89100, 'Entity-org', '1', 2), (89302, 89100, 'Year-fys', '1', 3),
 (89303, 89100, 'Period-pers', '1', 4);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (89310, 89300, 1, 89200), (89311, 89301, 1, 89201), (89312, 89302, 1, 89202), (89313, 89303, 1, 89203);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values
 (89320, 89300, 1, 85015), (89321, 89301, 1, 85010), (89322, 89301, 2, 85011), (89323, 89301, 3, 85016), (89324, 89302, 1, 85013),
 (89325, 89303, 1, 85014);
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values (89400, 89100, 89300), (89401, 89100, 89300), (89403, 89100, 89301),
 (89404, 89100, 89302), (89405, 89100, 89303), (89406, 89100, 89303);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (89410, 89400, 1, 89200, '1001', 1), (89411, 89401, 1, 89200, '2001', 2), (89412, 89401, 2, 89200, '2999', 2),
 (89414, 89403, 1, 89201, '*', 1), (89415, 89404, 1, 89202, '2085', 1), (89416, 89405, 1, 89203, '01', 1),
 (89417, 89406, 1, 89203, '13', 1);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (89420, 89400, 1, 85015, 'A1'), (89421, 89401, 1, 85015, 'A2'), (89423, 89403, 1, 85010, '*'), (89424, 89403, 2, 85011, 'CNY'),
 (89425, 89403, 3, 85016, 'IRpt'), (89426, 89404, 1, 85013, 'FY85'), (89427, 89405, 1, 85014, 'M85'),
 (89428, 89406, 1, 85014, 'M85');
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (89900, 85001, 89100, 85021, 85040, 85050, 85060, 85031, 0, 0);
