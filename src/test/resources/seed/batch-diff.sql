-- Seed for: task kd.fi.bcm.business.check.task.BatchDiffProcessTask
-- Model 97501: orgs E1, E2 under G, S1, FY2026, M01, CNY, process EIT; check template CT1
-- (catalog EIT, grouped, rows AR/AP of side 0 and a diff row DF) dispensed to G, and one auto
-- check record of E1 (AR 100) against E2 (AP 90). New entity versioning; every org is added.
create table if not exists t_bcm_checktmpl_detail (fdetailid bigint not null primary key, fentryid bigint,
  fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
create table if not exists t_bcm_checktmpl_eldetail (fdetailid bigint not null primary key, fentryid bigint,
  fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,
    fparams clob, primary key (fmodelid, fnumber));
delete from epbs_paramsetting where fmodelid = 97501;
insert into epbs_paramsetting values (97501, 'isNewEntityVersion', '1');
delete from t_bcm_model where fid = 97501;
delete from t_bcm_dimension where fmodelid = 97501;
delete from t_bcm_structofent where fmodelid = 97501;
delete from t_bcm_structofent_bizchangerds where fid between 97520 and 97523;
create table if not exists t_bcm_entitynamerecord (fentityid bigint primary key, fid bigint, fseq int, fname varchar, fsimplename varchar, fnameeffdate timestamp, fnameexpdate timestamp);
create table if not exists t_bcm_entitynamerecord_l (fpkid varchar(64) primary key, fentityid bigint, flocaleid varchar(16), fname varchar, fsimplename varchar);
delete from t_bcm_entitynamerecord_l where fentityid in (select fentityid from t_bcm_entitynamerecord where fid between 97520 and 97523);
delete from t_bcm_entitynamerecord where fid between 97520 and 97523;
delete from t_bcm_invchangetype where fmodelid = 97501;
delete from t_bcm_scenemembertree where fmodelid = 97501;
delete from t_bcm_fymembertree where fmodelid = 97501;
delete from t_bcm_periodmembertree where fmodelid = 97501;
delete from t_bcm_currencymembertree where fmodelid = 97501;
delete from t_bcm_processmembertree where fmodelid = 97501;
delete from t_bcm_audittrialmembertree where fmodelid = 97501;
delete from t_bcm_structofICEntity where fmodelid = 97501;
delete from t_bcm_structofaccount where fmodelid = 97501;
delete from t_bcm_accountpart where fid = 97576;
delete from t_bcm_checktmplcatalog where fid = 97591;
delete from t_bcm_checktmpl where fid = 97601;
delete from t_bcm_checktmplentry where fid = 97601;
delete from t_bcm_checktmpl_scenarios where fid = 97601;
delete from t_bcm_checktmpl_effective where fid = 97601;
delete from t_bcm_checktmplassignentry where fid = 97621;
delete from t_bcm_checktmpl_detail where fentryid in (97611, 97612, 97619);
delete from t_bcm_checktmpl_eldetail where fentryid = 97619;
delete from t_bcm_checkrecord where fmodelid = 97501;
delete from t_bcm_checkrecordentry where fid = 97701;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (97501, 'TSK97501', 'TSK97501', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (97511, 97501, 'Entity', 'bcm_entitymembertree', 1, 'entity', '1'),
  (97512, 97501, 'Scenario', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (97513, 97501, 'Year', 'bcm_fymembertree', 3, 'year', '1'),
  (97514, 97501, 'Period', 'bcm_periodmembertree', 4, 'period', '1'),
  (97515, 97501, 'Currency', 'bcm_currencymembertree', 5, 'currency', '1'),
  (97516, 97501, 'Process', 'bcm_processmembertree', 6, 'process', '1'),
  (97517, 97501, 'InternalCompany', 'bcm_icmembertree', 7, 'internalcompany', '1'),
  (97518, 97501, 'Account', 'bcm_accountmembertree', 8, 'account', '1'),
  (97509, 97501, 'AuditTrail', 'bcm_audittrialmembertree', 9, 'audittrail', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fisinnerorg, fisexchangerate) values
  (97521, 97501, 97511, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', '0', '0'),
  (97520, 97501, 97511, 'G', 'G', 97521, 'Entity!G', 2, 1, '0', '1', '0', '0'),
  (97522, 97501, 97511, 'E1', 'E1', 97520, 'Entity!G!E1', 3, 1, '1', '1', '1', '0'),
  (97523, 97501, 97511, 'E2', 'E2', 97520, 'Entity!G!E2', 3, 2, '1', '1', '1', '0');
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype) values
  (97524, 97520, 1, 'initNewlyAdded'), (97525, 97522, 1, 'initNewlyAdded'), (97526, 97523, 1, 'initNewlyAdded');
insert into t_bcm_entitynamerecord (fentityid, fid, fseq, fname) values
  (97527, 97520, 1, 'G'), (97528, 97522, 1, 'E1'), (97529, 97523, 1, 'E2');
insert into t_bcm_entitynamerecord_l (fpkid, fentityid, flocaleid, fname) select fentityid, fentityid, 'zh_CN', fname from t_bcm_entitynamerecord where fid between 97520 and 97523;
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable)
  values (97519, 97501, 'initNewlyAdded', '1', 1, '1', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97531, 97501, 97512, 'S1', 'S1', 'S1', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97541, 97501, 97513, 'FY2026', 'FY2026', 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday)
  values (97551, 97501, 97514, 'M01', 'M01', 'M01', 1, 1, '1', '1', 1, 1, 1, 31);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97561, 97501, 97515, 'CNY', 'CNY', 'CNY', 1, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 97501;
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97571, 97501, 97516, 'EIT', 'EIT', 'EIT', 1, 1, '1', '1');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97578, 97501, 97509, 'EntityInput', 'EntityInput', 'EntityInput', 1, 1, '1', '1');
insert into t_bcm_structofICEntity (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype)
  values (97572, 97501, 97517, 'E2', 'E2', 'E2', 1, 1, '1', '1'), (97579, 97501, 97517, 'E1', 'E1', 'E1', 1, 2, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid, faccountpartid, fdrcrdirect) values
  (97575, 97501, 97518, 'Account', 'Account', 'Account', 1, 1, '0', '1', 0, 0, '0'),
  (97573, 97501, 97518, 'AR', 'AR', 'Account!AR', 2, 1, '1', '1', 97575, 97576, '0'),
  (97574, 97501, 97518, 'AP', 'AP', 'Account!AP', 2, 2, '1', '1', 97575, 97576, '1'),
  (97577, 97501, 97518, 'DF', 'DF', 'Account!DF', 2, 3, '1', '1', 97575, 97576, '0');
insert into t_bcm_accountpart (fid, fisaccountoffset) values (97576, '1');
insert into t_bcm_checktmplcatalog (fid, fmodelid, fnumber, fprocessid) values (97591, 97501, 'EIT', 97571);
insert into t_bcm_checktmpl (fid, fmodelid, fnumber, fisenable, ftemplatecatalogid, fdiffmode, fdiffmethod, fissingledc, fislinkage, fbalance)
  values (97601, 97501, 'CT1', '1', 97591, '1', '1', '0', 0, '1');
insert into t_bcm_checktmplentry (fentryid, fid, fseq, fmappingaccountid, fdc, fdiffitem, fentrygroup, fentrymyop) values
  (97611, 97601, 1, 97573, '1', '0', '1', '0'), (97612, 97601, 2, 97574, '-1', '0', '1', '0'),
  (97619, 97601, 3, 97577, '1', '1', '1', '0');
insert into t_bcm_checktmpl_detail values (97613, 97611, 0, 97518, 10, 97573, 'accounttree'),
  (97614, 97612, 0, 97518, 10, 97574, 'accounttree'),
  (97617, 97611, 0, 97509, 10, 97578, 'audittrail'), (97618, 97612, 0, 97509, 10, 97578, 'audittrail'),
  (97620, 97619, 0, 97518, 10, 97577, 'accounttree');
insert into t_bcm_checktmpl_eldetail values (97622, 97619, 0, 97509, 10, 97578, 'elimaudittrail');
insert into t_bcm_checktmpl_scenarios (fentryid, fid, fseq, fscenariomebid, fisexcept, fscenarioscope)
  values (97615, 97601, 1, 97531, '0', '10');
insert into t_bcm_checktmpl_effective (fentryid, fid, fseq, feffectiveyearid, feffectiveperiodid, fapplytype, fyearscope)
  values (97616, 97601, 1, 97541, 97551, '1', '2');
insert into t_bcm_checktmplassignentry (fid, fmodelid, ftemplateid, fentityid, frange) values (97621, 97501, 97601, 97520, 10);
insert into t_bcm_checkrecord (fid, fnumber, fmodelid, fchecktmplid, fsceneid, fyearid, fperiodid, fcurrencyid, fprocessid, fentityid, fstatus, fdifference, fcreatetype, fisautoelim)
  values (97701, 'CR1', 97501, 97601, 97531, 97541, 97551, 97561, 97571, 97520, 0, 10, '2', '1');
insert into t_bcm_checkrecordentry (fentryid, fid, fseq, fentryorgid, fentrycompanyid, fentrydebitaccoutid, fentrydebit, fentrycredit, fentryyearid, fentryperiodid, fentrysceneid, fentryprocessid, fentrycurrencyid, fentryaudittrailid) values
  (97711, 97701, 1, 97522, 97572, 97573, 100, 0, 97541, 97551, 97531, 97571, 97561, 97578),
  (97712, 97701, 2, 97523, 97579, 97574, 0, 90, 97541, 97551, 97531, 97571, 97561, 97578);
