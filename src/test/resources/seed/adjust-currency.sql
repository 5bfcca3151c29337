-- Seed for the conversion of adjustments (kd.fi.bcm.business.adjust): model 52001 (ADJ52), scenario
-- S52, year FY2026, periods M01 and M02. Entity > G52 (CNY) > C52 (USD), D52 (CNY); RS52 is the
-- model's rate scheme: USD -> CNY closing 7.0 / average 6.9 in M01, closing 7.2 / average 7.1 in M02.
-- Accounts AR (entry rate closing) and AP (entry rate average); change types CT0 (opening) and CTX
-- (the exchange member that rate differences go to). Adjustment 52201 (CV-1, period journal,
-- audited) of C52 in M01 was kept in USD and converted into CNY at 7.0: AR debit 100 -> 700,
-- AP credit 100 -> 700. Adjustment 52202 (CV-2, temp-saved) of C52 in M02 was converted at 7.0 as
-- well, off the accounts' rates of M02. To save in M01: 52203 (SV-1, CNY, balanced in group G1)
-- and 52204 (SV-2, CNY, group G1 debit 30 and group G2 credit 30: unbalanced by group).
delete from t_bcm_model where fid = 52001;
delete from t_bcm_dimension where fmodelid = 52001;
delete from t_bcm_scenemembertree where fmodelid = 52001;
delete from t_bcm_fymembertree where fmodelid = 52001;
delete from t_bcm_periodmembertree where fmodelid = 52001;
delete from t_bcm_structofent where fmodelid = 52001;
delete from t_bcm_currencymembertree where fmodelid = 52001;
delete from t_bcm_structofaccount where fmodelid = 52001;
delete from t_bcm_structofchangetype where fmodelid = 52001;
delete from t_bcm_audittrialmembertree where fmodelid = 52001;
delete from t_bcm_processmembertree where fmodelid = 52001;
delete from t_bcm_basecvtformula where fmodelid = 52001;
delete from t_bcm_exchagerate where fmodel = 52001;
delete from t_bcm_invchangetype where fmodelid = 52001;
delete from t_bcm_rptadjust where fmodelid = 52001;
delete from t_bcm_rptadjustdata where fmodelid = 52001;
insert into t_bcm_model (fid, fnumber, fshownumber, freporttype) values (52001, 'ADJ52', 'ADJ52', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
  (52011, 52001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
  (52012, 52001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 2, 'scenario', '1'),
  (52013, 52001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 3, 'year', '1'),
  (52014, 52001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 4, 'period', '1'),
  (52015, 52001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 5, 'currency', '1'),
  (52016, 52001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6, 'account', '1'),
  (52017, 52001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 7, 'audittrail', '1'),
  (52018, 52001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 8, 'process', '1'),
  (52019, 52001, 'ChangeType', 'ChangeType', 'CT', 'bcm_changetypemembertree', 9, 'changetype', '1');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (52100, 52001, 52012, 'Scenario', 'Scenario', 'Scenario', 1, 1, '0', '1', 0),
  (52101, 52001, 52012, 'S52', 'S52', 'Scenario!S52', 2, 1, '1', '1', 52100);
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (52110, 52001, 52013, 'Year', 'Year', 'Year', 1, 1, '0', '1', 0),
  (52111, 52001, 52013, 'FY2026', 'FY2026', 'Year!FY2026', 2, 1, '1', '1', 52110);
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid,
    feffmonth, feffday, fexpmonth, fexpday) values
  (52120, 52001, 52014, 'Period', 'Period', 'Period', 1, 1, '0', '1', 0, 1, 1, 12, 31),
  (52121, 52001, 52014, 'M01', 'M01', 'Period!M01', 2, 1, '1', '1', 52120, 1, 1, 1, 31),
  (52122, 52001, 52014, 'M02', 'M02', 'Period!M02', 2, 2, '1', '1', 52120, 2, 1, 2, 28);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (52140, 52001, 52015, 'Currency', 'Currency', 'Currency', 1, 1, '0', '1', 0),
  (52141, 52001, 52015, 'CNY', 'CNY', 'Currency!CNY', 2, 1, '1', '1', 52140),
  (52142, 52001, 52015, 'USD', 'USD', 'Currency!USD', 2, 2, '1', '1', 52140),
  (52143, 52001, 52015, 'EC', 'EC', 'Currency!EC', 2, 3, '1', '1', 52140);
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 52001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
  (52130, 52001, 52011, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
  (52131, 52001, 52011, 'G52', 'G52', 52130, 'Entity!G52', 2, 1, '0', '1', 52141),
  (52132, 52001, 52011, 'C52', 'C52', 52131, 'Entity!G52!C52', 3, 1, '1', '1', 52142),
  (52133, 52001, 52011, 'D52', 'D52', 52131, 'Entity!G52!D52', 3, 2, '1', '1', 52141),
  (52134, 52001, 52011, 'RS52', 'RS52', 52130, 'Entity!RS52', 2, 2, '1', '1', 0);
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid, fdrcrdirect, fexchange, fentryrate) values
  (52150, 52001, 52016, 'Account', 'Account', 'Account', 1, 1, '0', '1', 0, '1', '1', '1'),
  (52151, 52001, 52016, 'AR', 'AR', 'Account!AR', 2, 1, '1', '1', 52150, '1', '1', '1'),
  (52152, 52001, 52016, 'AP', 'AP', 'Account!AP', 2, 2, '1', '1', 52150, '2', '2', '2');
insert into t_bcm_structofchangetype (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid, faggoprt, fisexchange) values
  (52170, 52001, 52019, 'ChangeType', 'ChangeType', 'ChangeType', 1, 1, '0', '1', 0, '1', '0'),
  (52171, 52001, 52019, 'CT0', 'CT0', 'ChangeType!CT0', 2, 1, '1', '1', 52170, '1', '0'),
  (52172, 52001, 52019, 'CTX', 'CTX', 'ChangeType!CTX', 2, 2, '1', '1', 52170, '1', '1');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (52160, 52001, 52017, 'AuditTrail', 'AuditTrail', 'AuditTrail', 1, 1, '0', '1', 0),
  (52161, 52001, 52017, 'EJE', 'EJE', 'AuditTrail!EJE', 2, 1, '1', '1', 52160);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fparentid) values
  (52180, 52001, 52018, 'Process', 'Process', 'Process', 1, 1, '0', '1', 0),
  (52181, 52001, 52018, 'ERAdj', 'ERAdj', 'Process!ERAdj', 2, 1, '1', '1', 52180),
  (52182, 52001, 52018, 'RAdj', 'RAdj', 'Process!RAdj', 2, 2, '1', '1', 52180);
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (52191, 52001, 0, 52134, '1');
insert into t_bcm_exchagerate (fid, fmodel, fscene, ffy, fperiod, fentity, fsourceid, ftargetid, fperiodend, faverage) values
  (52192, 52001, 0, 52111, 52121, 52134, 52142, 52141, 7.0, 6.9),
  (52193, 52001, 0, 52111, 52122, 52134, 52142, 52141, 7.2, 7.1);
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable) values (52195, 52001, 'initNewlyAdded', '1', 1, '1', '1');
insert into t_bcm_rptadjust (fid, fmodelid, fnumber, fname, fscenarioid, fyearid, fperiodid, fentity, fbelongorg, fstatus, fentrysource, fsourcetype,
    fsubmitterid, freviewerid, flinkagelinksourceid, fjournaltype, fbalancetype, fcvtbeforecurrencyid, fmultiplecurrency, fprocess) values
  (52201, 52001, 'CV-1', 'usd journal', 52101, 52111, 52121, 52132, 52132, '3', '0', '1', 0, 0, 0, 2, 1, 52142, '0', 'ERAdj'),
  (52202, 52001, 'CV-2', 'usd at an old rate', 52101, 52111, 52122, 52132, 52132, '2', '0', '1', 0, 0, 0, 1, 1, 52142, '0', 'ERAdj'),
  (52203, 52001, 'SV-1', 'balanced', 52101, 52111, 52121, 52133, 52133, '2', '0', '1', 0, 0, 0, 1, 1, 0, '0', 'ERAdj'),
  (52204, 52001, 'SV-2', 'split groups', 52101, 52111, 52121, 52133, 52133, '2', '0', '1', 0, 0, 0, 1, 1, 0, '0', 'ERAdj');
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fprocessid, forgid, faccountid, fchangetypeid,
    fcurrencyid, faudittrailid, fcvtbeforedebit, fcvtbeforecredit, fcvtbeforesummoney, frate, fdebit, fcredit, fsummoney, fgroupnum, fdseq,
    fshowseq, fentryrowtype, fisdefaultcurrency, folaporg) values
  (52211, 52201, 52001, 52101, 52111, 52121, 52181, 52132, 52151, 52171, 52141, 52161, 100, 0, 100, 7.0, 700, 0, 700, 'G1', '1', 1, 0, '1', 'C52'),
  (52212, 52201, 52001, 52101, 52111, 52121, 52181, 52132, 52152, 52171, 52141, 52161, 0, 100, -100, 7.0, 0, 700, -700, 'G1', '2', 2, 0, '1', 'C52'),
  (52221, 52202, 52001, 52101, 52111, 52122, 52181, 52132, 52151, 52171, 52141, 52161, 100, 0, 100, 7.0, 700, 0, 700, 'G1', '1', 1, 0, '1', 'C52'),
  (52222, 52202, 52001, 52101, 52111, 52122, 52181, 52132, 52152, 52171, 52141, 52161, 0, 100, -100, 7.0, 0, 700, -700, 'G1', '2', 2, 0, '1', 'C52'),
  (52231, 52203, 52001, 52101, 52111, 52121, 52181, 52133, 52151, 52171, 52141, 52161, 0, 0, 0, 0, 50, 0, 50, 'G1', '1', 1, 0, '1', 'D52'),
  (52232, 52203, 52001, 52101, 52111, 52121, 52181, 52133, 52152, 52171, 52141, 52161, 0, 0, 0, 0, 0, 50, -50, 'G1', '2', 2, 0, '1', 'D52'),
  (52241, 52204, 52001, 52101, 52111, 52121, 52181, 52133, 52151, 52171, 52141, 52161, 0, 0, 0, 0, 30, 0, 30, 'G1', '1', 1, 0, '1', 'D52'),
  (52242, 52204, 52001, 52101, 52111, 52121, 52181, 52133, 52152, 52171, 52141, 52161, 0, 0, 0, 0, 0, 30, -30, 'G2', '2', 2, 0, '1', 'D52');
-- user 1 administers model 52001
delete from t_bcm_modelperm where fmodelid = 52001;
delete from t_bcm_modelperm_modelpermentry where fid = 52401;
insert into t_bcm_modelperm (fid, fmodelid) values (52401, 52001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (52402, 52401, 1);
