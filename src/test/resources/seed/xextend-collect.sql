-- Model 91001 (XE91): Entity > E91 (CNY); currency CNY; scenario S91, year FY2026, period M91; accounts R1, R2; process EIRpt;
-- audit trail EntityInput; currencies CNY and EC. Extended group EG91 (common) with AMT (numext1); extended model EM91 over it and Account.
-- Scheme 91201 (XEXTEND -> NG) reads table t_xe91src, whose columns are named unlike the target: ORGNO (-> Entity,
-- ORG91 -> E91), FYNO (2026 -> FY2026), PERNO (01 -> M91), CURNO (RMB -> CNY), ACCTNO (1001 -> R1, 2001 -> R2) and
-- AMT_SRC (-> the extended field AMT).
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (91001, 'XE91', 'XE91', 'xextend model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (91010, 91001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (91011, 91001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (91012, 91001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (91013, 91001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (91014, 91001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (91015, 91001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (91016, 91001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7),
 (91017, 91001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 8);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91160, 91001, 91016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (91161, 91001, 91016, 'EIRpt', 'EIRpt', 91160, 'Process!EIRpt', 2, 1, '1', '1');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91170, 91001, 91017, 'AuditTrail', 'AuditTrail', 0, 'AuditTrail', 1, 1, '0', '1'),
 (91171, 91001, 91017, 'EntityInput', 'EntityInput', 91170, 'AuditTrail!EntityInput', 2, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91110, 91001, 91011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (91111, 91001, 91011, 'CNY', 'CNY', 91110, 'Currency!CNY', 2, 1, '1', '1'),
 (91112, 91001, 91011, 'EC', 'EC', 91110, 'Currency!EC', 2, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 91001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (91100, 91001, 91010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (91101, 91001, 91010, 'E91', 'E91', 91100, 'Entity!E91', 2, 1, '1', '1', 91111);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91120, 91001, 91012, 'S91', 'S91', 0, 'S91', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91130, 91001, 91013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (91140, 91001, 91014, 'M91', 'M91', 0, 'M91', 1, 1, '1', '1', '1', '1', '1', '31');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (91150, 91001, 91015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (91151, 91001, 91015, 'R1', 'R1', 91150, 'Account!R1', 2, 1, '1', '1'),
 (91152, 91001, 91015, 'R2', 'R2', 91150, 'Account!R2', 2, 2, '1', '1');
insert into t_bcm_scenemembertree_sceneperiod (fentryid, fid, ffbasedataidid) values (91125, 91120, 91140);
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype) values
 (91400, 91001, 'EG91', 'loans', 0, 'EG91', '', '', '1'),
 (91401, 91001, 'AMT', 'amount', 91400, 'EG91!AMT', '1', 'numext1', '1');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable) values (91410, 91001, 'EM91', 'loans', 91400, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (91411, 91410, 91401, 1);
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence) values (91412, 91410, 91015, 1);
insert into t_bcm_isproduct (fid, fnumber, fname) values (91301, 'XEXTEND', 'extended data'), (91302, 'NG', 'consolidation');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fname, fissrcid, fistargid, fextendsmodel, fextendstable, fstatus, fenable, fversionnumber, feffectivedate) values
 (91201, 91001, 'XES91', 'extended scheme', 91301, 91302, 91410, 't_xe91src', '1', '1', 1, '2020-01-01');
insert into t_bcm_isschemeassignentity (fid, fmodelid, fschemeid, fentityid, frange, fapplytype) values (91211, 91001, 91201, 91101, 10, '1');
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber, fname) values
 (91251, 91201, 'ORGNO', 'org'), (91252, 91201, 'FYNO', 'year'), (91253, 91201, 'PERNO', 'period'),
 (91254, 91201, 'CURNO', 'currency'), (91255, 91201, 'ACCTNO', 'account'), (91256, 91201, 'AMT_SRC', 'amount');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fname, fmappedtype, fsequence) values
 (91221, 91201, 'Entity', 'Entity', '1', 1), (91222, 91201, 'Year', 'Year', '1', 2), (91223, 91201, 'Period', 'Period', '1', 3),
 (91224, 91201, 'Currency', 'Currency', '1', 4), (91225, 91201, 'Account', 'Account', '1', 5), (91226, 91201, 'AMT', 'AMT', '1', 6);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (91261, 91221, 1, 91251), (91262, 91222, 1, 91252), (91263, 91223, 1, 91253), (91264, 91224, 1, 91254), (91265, 91225, 1, 91255),
 (91266, 91226, 1, 91256);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid, ftagdimtype) values
 (91231, 91221, 1, 91010, 'bcm_dimension'), (91232, 91222, 1, 91013, 'bcm_dimension'), (91233, 91223, 1, 91014, 'bcm_dimension'),
 (91234, 91224, 1, 91011, 'bcm_dimension'), (91235, 91225, 1, 91015, 'bcm_dimension'), (91236, 91226, 1, 91401, 'bcm_structofextend');
insert into t_bcm_issinglemap (fid, fschemeid, fdimmapid, fscope, fsrcmembnumber, ftargmembid, ftargmembnumber) values
 (91241, 91201, 91221, 1, 'ORG91', 91101, 'E91'), (91242, 91201, 91222, 1, '2026', 91130, 'FY2026'),
 (91243, 91201, 91223, 1, '01', 91140, 'M91'), (91244, 91201, 91224, 1, 'RMB', 91111, 'CNY'),
 (91245, 91201, 91225, 1, '1001', 91151, 'R1'), (91246, 91201, 91225, 1, '2001', 91152, 'R2');
insert into t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) values
 (91271, 91241, 1, 91251, 'ORG91'), (91272, 91242, 1, 91252, '2026'), (91273, 91243, 1, 91253, '01'), (91274, 91244, 1, 91254, 'RMB'),
 (91275, 91245, 1, 91255, '1001'), (91276, 91246, 1, 91255, '2001');
-- User 1 manages model 91001.
insert into t_bcm_modelperm (fid, fmodelid) values (91501, 91001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (91502, 91501, 1);
-- The source rows: two of ORG91 in 2026/01/RMB; one of another org and one of another period don't count.
create table t_xe91src (fid bigint primary key, ORGNO varchar(50), FYNO varchar(50), PERNO varchar(50), CURNO varchar(50),
 ACCTNO varchar(50), AMT_SRC decimal(23,10));
insert into t_xe91src values (91601, 'ORG91', '2026', '01', 'RMB', '1001', 120.5), (91602, 'ORG91', '2026', '01', 'RMB', '2001', 30),
 (91603, 'ORGX', '2026', '01', 'RMB', '1001', 999), (91604, 'ORG91', '2026', '02', 'RMB', '1001', 999);
-- The target defaults: scenario S91 and audit trail EntityInput.
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fname, fmappedtype, fsequence) values (91227, 91201, 'DEF', 'defaults', '2', 7);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid, ftagdimtype) values
 (91237, 91227, 1, 91012, 'bcm_dimension'), (91238, 91227, 2, 91017, 'bcm_dimension');
insert into t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval (fentryid, fid, fseq, ftargetmemnum) values
 (91281, 91237, 1, 'S91'), (91282, 91238, 1, 'EntityInput');
-- The model's rates are kept on E91; nothing converts automatically.
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (91520, 91001, 0, 91101, '0');
