-- Model 50001 (CS50) for the consolidation run: Entity > P50 (CNY) > A50 (CNY), B50 (USD); accounts
-- R1, R2 (equity, debit) and R3 (an exchange-rate account); scenario S50, years FY50 and FY51, periods
-- M50 and M51; processes Process > Rpt (IRpt + ADJ), SRPT, ADJT, EJET, CSTE, EIRpt, ERAdj (rule
-- journals), RAdj. P50 keeps the rates (auto conversion): USD -> CNY closing 7.1, average 7.0; P50
-- merges from SIRpt. CM029: a run ends with the merge check. Carry: M51 of FY51 carries from M50 of
-- FY50, R2 from M49. Rule BR51 of EIRpt reads the flow status (a builtin) and the extended data (EM50, field AMT).
delete from t_bcm_model where fid = 50001;
delete from t_bcm_dimension where fmodelid = 50001;
delete from t_bcm_structofent where fmodelid = 50001;
delete from t_bcm_structofaccount where fmodelid = 50001;
delete from t_bcm_currencymembertree where fmodelid = 50001;
delete from t_bcm_scenemembertree where fmodelid = 50001;
delete from t_bcm_scenemembertree_sceneperiod where fid = 50041;
delete from t_bcm_fymembertree where fmodelid = 50001;
delete from t_bcm_periodmembertree where fmodelid = 50001;
delete from t_bcm_processmembertree where fmodelid = 50001;
delete from t_bcm_audittrialmembertree where fmodelid = 50001;
delete from t_bcm_basecvtformula where fmodelid = 50001;
delete from t_bcm_exchagerate where fmodel = 50001;
delete from t_bcm_mergesetentity where fmodelid = 50001;
delete from t_bcm_mergecontrol where fmodelid = 50001;
delete from t_bcm_invchangetype where fmodelid = 50001;
delete from t_bcm_bizruleentity where fmodelid = 50001;
delete from t_bcm_bizrulealloprocess where fmodelid = 50001;
delete from t_bcm_templatecatalog where fmodelid = 50001;
delete from t_bcm_rptadjust where fmodelid = 50001;
delete from t_bcm_rptadjustdata where fmodelid = 50001;
delete from t_bcm_carrymap where fmodelid = 50001;
delete from t_bcm_carrymap_entryentity where fid = 50090;
delete from t_bcm_carrymap_specialentry where fid = 50090;
delete from t_bcm_carrymap_specialentry_beforeperiod where fid = 50092;
delete from t_bcm_carryentity where fmodelid = 50001;
delete from t_bcm_structofextend where fmodelid = 50001;
delete from t_bcm_extendsmodel where fmodelid = 50001;
delete from t_bcm_extmodelfield where fid = 50075;
delete from t_bcm_extmodeldim where fid = 50077;
delete from t_bcm_extenddata where fmodelnumber = 'CS50';
delete from t_bcm_dimension_ext where fmodelid = 50001;
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (50001, 'CS50', 'CS50', 'csl model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (50010, 50001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (50011, 50001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (50012, 50001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (50013, 50001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (50014, 50001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (50015, 50001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (50016, 50001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7),
 (50017, 50001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 8);
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, faggoprt) values
 (50065, 50001, 50017, 'ATTotal', 'ATTotal', 0, 'ATTotal', 1, 1, '0', '2', '1'),
 (50066, 50001, 50017, 'EntityInput', 'EntityInput', 50065, 'ATTotal!EntityInput', 2, 1, '1', '1', '1');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (50020, 50001, 50010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (50021, 50001, 50010, 'P50', 'P50', 50020, 'Entity!P50', 2, 1, '0', '1', 50040),
 (50022, 50001, 50010, 'A50', 'A50', 50021, 'Entity!P50!A50', 3, 1, '1', '1', 50040),
 (50023, 50001, 50010, 'B50', 'B50', 50021, 'Entity!P50!B50', 3, 2, '1', '1', 50047);
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fexchange, fdatatype, fismerge, faccounttype, fdrcrdirect) values
 (50030, 50001, 50015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1', '0', '0', '1', '', ''),
 (50031, 50001, 50015, 'R1', 'R1', 50030, 'Account!R1', 2, 1, '1', '2', '1', '0', '1', '4', '1'),
 (50032, 50001, 50015, 'R2', 'R2', 50030, 'Account!R2', 2, 2, '1', '2', '1', '0', '1', '4', '1'),
 (50033, 50001, 50015, 'R3', 'R3', 50030, 'Account!R3', 2, 3, '1', '2', '1', '0', '1', '11', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (50040, 50001, 50011, 'CNY', 'CNY', 0, 'CNY', 1, 1, '1', '1'),
 (50047, 50001, 50011, 'USD', 'USD', 0, 'USD', 1, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 50001;
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (50071, 50001, 0, 50021, '1');
insert into t_bcm_exchagerate (fid, fmodel, fscene, ffy, fperiod, fentity, fsourceid, ftargetid, fperiodend, faverage) values
 (50072, 50001, 50041, 50042, 50043, 50021, 50047, 50040, 7.1, 7.0);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (50041, 50001, 50012, 'S50', 'S50', 0, 'S50', 1, 1, '1', '1');
insert into t_bcm_scenemembertree_sceneperiod (fentryid, fid, fseq, ffbasedataidid) values (50081, 50041, 1, 50043), (50082, 50041, 2, 50049);
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (50042, 50001, 50013, 'FY50', 'FY50', 0, 'FY50', 1, 1, '1', '1'),
 (50048, 50001, 50013, 'FY51', 'FY51', 0, 'FY51', 1, 2, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (50045, 50001, 50014, 'M49', 'M49', 0, 'M49', 1, 1, '1', '1', '1', '1', '1', '15'),
 (50043, 50001, 50014, 'M50', 'M50', 0, 'M50', 1, 1, '1', '1', '1', '1', '1', '31'),
 (50049, 50001, 50014, 'M51', 'M51', 0, 'M51', 1, 2, '1', '1', '2', '1', '2', '28');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fdatasource, fisbizrule) values
 (50050, 50001, 50016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1', '', '0'),
 (50051, 50001, 50016, 'Rpt', 'Rpt', 50050, 'Process!Rpt', 2, 1, '0', '2', '', '0'),
 (50052, 50001, 50016, 'IRpt', 'IRpt', 50051, 'Process!Rpt!IRpt', 3, 1, '1', '1', '', '0'),
 (50053, 50001, 50016, 'ADJ', 'ADJ', 50051, 'Process!Rpt!ADJ', 3, 2, '1', '1', '', '0'),
 (50054, 50001, 50016, 'SRPT', 'SRPT', 50050, 'Process!SRPT', 2, 2, '1', '1', '', '0'),
 (50055, 50001, 50016, 'ADJT', 'ADJT', 50050, 'Process!ADJT', 2, 3, '1', '1', '', '0'),
 (50056, 50001, 50016, 'EJET', 'EJET', 50050, 'Process!EJET', 2, 4, '1', '1', '', '0'),
 (50057, 50001, 50016, 'CSTE', 'CSTE', 50050, 'Process!CSTE', 2, 5, '1', '1', '', '0'),
 (50058, 50001, 50016, 'EIRpt', 'EIRpt', 50050, 'Process!EIRpt', 2, 6, '1', '1', '', '0'),
 (50059, 50001, 50016, 'ERAdj', 'ERAdj', 50050, 'Process!ERAdj', 2, 7, '1', '1', '2', '1'),
 (50060, 50001, 50016, 'RAdj', 'RAdj', 50050, 'Process!RAdj', 2, 8, '1', '1', '', '0');
insert into t_bcm_mergesetentity (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid, fmergedatasource) values
 (50061, 50001, 50041, 50042, 50043, 50021, '1');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values
 (50062, 50001, 'initNewlyAdded', 'new', '1', 1, '1', '1');
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null, fparams clob, primary key (fmodelid, fnumber));
delete from epbs_paramsetting where fmodelid = 50001;
insert into epbs_paramsetting (fmodelid, fnumber, fparams) values (50001, 'CM006', 'true'), (50001, 'CM029', 'true'),
 (50001, 'CM049', '{"baseconvert":true}'), (50001, 'isConvertExtend', 'true');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fcontent, fexecutetype, fdeletestatus, fstatus) values
 (50063, 50001, 'BR51', 'var st = getConFlowStatus(); var amt = 0; var rows = getXDMSet("EM50", "Entity@A50").iterator();
 while (rows.hasNext()) { amt += Number(rows.next().getBigDecimal("AMT")); }
 run(ctx.getRuntimeScope(null), "v(''Account@R2'')=v(''Account@R1,Process@IRpt'')*" + st + "+" + amt);', '0', '0', '1');
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fcontent, fexecutetype, fdeletestatus, fstatus) values
 (50067, 50001, 'BR52', 'var j = getJournal(); j.open("J52", "rule journal", "EntityInput", "", "by rule"); j.insert(12, "Account@R2", 1.0, "move", "1"); j.insert(12, "Account@R1", -1.0, "move", "1"); j.submit();', '0', '0', '1');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fmemberid, fbizruleid, fexecsort) values (50064, 50001, 50058, 50063, 1),
 (50068, 50001, 50059, 50067, 1);
insert into t_bcm_templatecatalog (fid, fmodelid, fnumber, fname) values (50069, 50001, 'root', 'root');
insert into t_bcm_carrymap (fid, fmodelid, fscenarioid, fyearid) values (50090, 50001, 50041, 50048);
insert into t_bcm_carrymap_entryentity (fentryid, fid, fseq, fcurperiodid, flastperiodid, flastscenarioid, flastyearid) values
 (50091, 50090, 1, 50049, 50043, 50041, 50042);
-- Special carry: into M51, account R2 (itself) comes from M49 of S50.
insert into t_bcm_carrymap_specialentry (fentryid, fid, fseq, faccountscope, fdimensionscope, fsourceperiodid, fsourcescenarioid) values
 (50092, 50090, 1, '', '{"account":[{"id":"50032","scope":"10"}]}', 50045, 50041);
insert into t_bcm_carrymap_specialentry_beforeperiod (fentryid, fid, fseq, fbasedataid) values (50093, 50092, 1, 50049);
-- Extended group EG50 (common) with the currency field AMT (numext1, converted at the closing rate);
-- extended model EM50 over it and the dimension Account, converted; rows in S50/FY50/M50, IRpt: A50
-- (CNY) R1, AMT 3; B50 (USD) R1, AMT 10.
insert into t_bcm_dimension_ext (fid, fmodelid) values (50078, 50001);
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype, fexchange) values
 (50070, 50001, 'EG50', 'loans', 0, 'EG50', '', '', '1', ''),
 (50073, 50001, 'AMT', 'amount', 50070, 'EG50!AMT', '1', 'numext1', '1', '1');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable, fisconvert) values (50074, 50001, 'EM50', 'loans', 50070, '1', '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (50075, 50074, 50073, 1);
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence) values (50077, 50074, 50015, 2);
insert into t_bcm_extenddata (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fentity, faccount, fprocess, faudittrail, fnumext1) values
 (50076, 'CS50', 'EM50', 'EG50', 'S50', 'FY50', 'M50', 'CNY', 'A50', 'A50', 'R1', 'IRpt', 'EntityInput', 3),
 (50079, 'CS50', 'EM50', 'EG50', 'S50', 'FY50', 'M50', 'USD', 'B50', 'B50', 'R1', 'IRpt', 'EntityInput', 10);
