-- Model 93001 (IC93): Entity > G93 (CNY) > A93, B93 (CNY, inner orgs); InternalCompany A93, B93;
-- S93, FY2026, M01, CNY. Transaction group TG93: business type INTR_001 (textext1), difference
-- mark INTR_000 (textext2), seller amount SAMT (numext1), buyer amount BAMT (numext2). Extended
-- models: seller SELL93 (Entity, InternalCompany, SAMT), buyer BUY93 (Entity, InternalCompany,
-- INTR_001, BAMT), merged MRG93 (Entity, InternalCompany, INTR_001, INTR_000, SAMT); Entity and
-- InternalCompany are the keys, and INTR_001 on the buyer's and merged side.
-- Intercompany template 93401 (G93): SELL93 against BUY93 into MRG93; SAMT of the merged rows is
-- the seller's amount spread over the buyer amounts; a difference row of type DIFF when they differ.
-- Trade: A93 sold 100 to B93, which booked GOODS 60 and SERV 30.
delete from t_bcm_model where fid = 93001;
delete from t_bcm_dimension where fmodelid = 93001;
delete from t_bcm_structofent where fmodelid = 93001;
delete from t_bcm_structofent_bizchangerds where fid between 93101 and 93103;
create table if not exists t_bcm_entitynamerecord (fentityid bigint primary key, fid bigint, fseq int, fname varchar, fsimplename varchar, fnameeffdate timestamp, fnameexpdate timestamp);
create table if not exists t_bcm_entitynamerecord_l (fpkid varchar(64) primary key, fentityid bigint, flocaleid varchar(16), fname varchar, fsimplename varchar);
delete from t_bcm_entitynamerecord_l where fentityid in (select fentityid from t_bcm_entitynamerecord where fid between 93101 and 93103);
delete from t_bcm_entitynamerecord where fid between 93101 and 93103;
delete from t_bcm_invchangetype where fmodelid = 93001;
delete from t_bcm_structofICEntity where fmodelid = 93001;
delete from t_bcm_scenemembertree where fmodelid = 93001;
delete from t_bcm_fymembertree where fmodelid = 93001;
delete from t_bcm_periodmembertree where fmodelid = 93001;
delete from t_bcm_currencymembertree where fmodelid = 93001;
delete from t_bcm_structofextend where fmodelid = 93001;
delete from t_bcm_extendsmodel where fmodelid = 93001;
delete from t_bcm_extmodeldim where fid between 93300 and 93399;
delete from t_bcm_extmodelfield where fid between 93300 and 93399;
delete from t_bcm_papertemplate where fid = 93401;
delete from t_bcm_papertemplate_fieldformula where fid = 93401;
delete from t_bcm_extenddata_bus where fmodelnumber = 'IC93';
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (93001, 'IC93', 'IC93', 'intercompany model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
 (93010, 93001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
 (93011, 93001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2, 'currency', '1'),
 (93012, 93001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3, 'scenario', '1'),
 (93013, 93001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4, 'year', '1'),
 (93014, 93001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5, 'period', '1'),
 (93015, 93001, 'InternalCompany', 'InternalCompany', 'IC', 'bcm_icmembertree', 6, 'internalcompany', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93110, 93001, 93011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (93111, 93001, 93011, 'CNY', 'CNY', 93110, 'Currency!CNY', 2, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 93001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid, fisinnerorg, fisexchangerate) values
 (93100, 93001, 93010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0, '0', '0'),
 (93101, 93001, 93010, 'G93', 'G93', 93100, 'Entity!G93', 2, 1, '0', '1', 93111, '0', '0'),
 (93102, 93001, 93010, 'A93', 'seller A', 93101, 'Entity!G93!A93', 3, 1, '1', '1', 93111, '1', '0'),
 (93103, 93001, 93010, 'B93', 'buyer B', 93101, 'Entity!G93!B93', 3, 2, '1', '1', 93111, '1', '0');
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate) values
 (93104, 93101, 1, 'initNewlyAdded', '2020-01-01'), (93105, 93102, 1, 'initNewlyAdded', '2020-01-01'),
 (93106, 93103, 1, 'initNewlyAdded', '2020-01-01');
insert into t_bcm_entitynamerecord (fentityid, fid, fseq, fname, fnameeffdate) values
 (93107, 93101, 1, 'G93', '2020-01-01'), (93108, 93102, 1, 'seller A', '2020-01-01'), (93109, 93103, 1, 'buyer B', '2020-01-01');
insert into t_bcm_entitynamerecord_l (fpkid, fentityid, flocaleid, fname) select fentityid, fentityid, 'zh_CN', fname from t_bcm_entitynamerecord where fid between 93101 and 93103;
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable)
 values (93099, 93001, 'initNewlyAdded', '1', 1, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93190, 93001, 93015, 'ICEntity', 'ICEntity', 0, 'ICEntity', 1, 1, '0', '1'),
 (93191, 93001, 93015, 'A93', 'seller A', 93190, 'ICEntity!A93', 2, 1, '1', '1'),
 (93192, 93001, 93015, 'B93', 'buyer B', 93190, 'ICEntity!B93', 2, 2, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93120, 93001, 93012, 'S93', 'S93', 0, 'S93', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (93130, 93001, 93013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (93140, 93001, 93014, 'M01', 'M01', 0, 'M01', 1, 1, '1', '1', 1, 1, 1, 31);
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype) values
 (93200, 93001, 'TG93', 'trade', 0, 'TG93', '', '', '2'),
 (93201, 93001, 'INTR_001', 'business type', 93200, 'TG93!INTR_001', '3', 'textext1', '2'),
 (93202, 93001, 'INTR_000', 'difference', 93200, 'TG93!INTR_000', '3', 'textext2', '2'),
 (93203, 93001, 'SAMT', 'seller amount', 93200, 'TG93!SAMT', '1', 'numext1', '2'),
 (93204, 93001, 'BAMT', 'buyer amount', 93200, 'TG93!BAMT', '1', 'numext2', '2');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable) values
 (93301, 93001, 'SELL93', 'sales', 93200, '1'), (93302, 93001, 'BUY93', 'purchases', 93200, '1'),
 (93303, 93001, 'MRG93', 'reconciled', 93200, '1');
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence, funiquecheck) values
 (93311, 93301, 93010, 1, '1'), (93312, 93301, 93015, 2, '1'),
 (93321, 93302, 93010, 1, '1'), (93322, 93302, 93015, 2, '1'),
 (93331, 93303, 93010, 1, '1'), (93332, 93303, 93015, 2, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, funiquecheck) values
 (93314, 93301, 93203, 3, '0'),
 (93323, 93302, 93201, 3, '1'), (93324, 93302, 93204, 4, '0'),
 (93333, 93303, 93201, 3, '1'), (93334, 93303, 93202, 4, '0'), (93335, 93303, 93203, 5, '0');
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fname, ftemplatetype, fstatus, fsellerid, fpurchaserid, fmergenodeid,
 fmfformula, fsellfield, fbuyfield, fbisfield, ffillbistype) values
 (93401, 93001, 'IT93', 'intercompany sales', '1', 'C', 93301, 93302, 93303, 'Mf(SELL93.SAMT,BUY93.BAMT)', 'SAMT', 'BAMT', 'INTR_001', 'DIFF');
insert into t_bcm_papertemplate_fieldformula (fentryid, fid, fseq, ffieldnumber, fformula, fcalcseq) values
 (93411, 93401, 1, 'SAMT', 'Dvb("SELL93.SAMT","BUY93.BAMT","####ROW_KEY####")', 1);
insert into t_bcm_extenddata_bus (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fentity,
 finternalcompany, ftextext1, fnumext1, fnumext2) values
 (93501, 'IC93', 'SELL93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'A93', 'A93', 'B93', null, 100, null),
 (93502, 'IC93', 'BUY93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'B93', 'B93', 'A93', 'GOODS', null, 60),
 (93503, 'IC93', 'BUY93', 'TG93', 'S93', 'FY2026', 'M01', 'CNY', 'B93', 'B93', 'A93', 'SERV', null, 30);
