-- Model 86001 (GL86): Entity > G86 (CNY) > J86, K86 (CNY); currency CNY, EC; scenario S86, year FY2026, period M01;
-- accounts B1, B2; process IRpt. Integration scheme 86201 (ledger NGACC -> NG) assigned to J86 and K86 maps the ledger org
-- (ORG-J -> J86, ORG-K -> K86), period 202601 (-> FY2026 and M01), currency CNY and, combined, account 1001 / 2202 with fetch type
-- endlocal of book type BT86 to B1 / B2 (with scenario S86 and process IRpt).
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (86001, 'GL86', 'GL86', 'gl model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (86010, 86001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (86011, 86001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (86012, 86001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (86013, 86001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (86014, 86001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (86015, 86001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (86016, 86001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86160, 86001, 86016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (86161, 86001, 86016, 'IRpt', 'IRpt', 86160, 'Process!IRpt', 2, 1, '1', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86110, 86001, 86011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (86111, 86001, 86011, 'CNY', 'CNY', 86110, 'Currency!CNY', 2, 1, '1', '1'),
 (86112, 86001, 86011, 'EC', 'EC', 86110, 'Currency!EC', 2, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 86001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (86100, 86001, 86010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (86101, 86001, 86010, 'G86', 'G86', 86100, 'Entity!G86', 2, 1, '0', '1', 86111),
 (86102, 86001, 86010, 'J86', 'J86', 86101, 'Entity!G86!J86', 3, 1, '1', '1', 86111),
 (86103, 86001, 86010, 'K86', 'K86', 86101, 'Entity!G86!K86', 3, 2, '1', '1', 86111);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86120, 86001, 86012, 'S86', 'S86', 0, 'S86', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86130, 86001, 86013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (86140, 86001, 86014, 'M01', 'M01', 0, 'M01', 1, 1, '1', '1', '1', '1', '1', '31');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (86150, 86001, 86015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (86151, 86001, 86015, 'B1', 'cash', 86150, 'Account!B1', 2, 1, '1', '1'),
 (86152, 86001, 86015, 'B2', 'payables', 86150, 'Account!B2', 2, 2, '1', '1');
insert into t_bcm_scenemembertree_sceneperiod (fentryid, fid, ffbasedataidid) values (86125, 86120, 86140);
insert into t_bcm_isproduct (fid, fnumber, fname) values (86301, 'NGACC', 'general ledger'), (86302, 'NG', 'consolidation');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fname, fissrcid, fistargid, fstatus, fenable, fversionnumber, feffectivedate) values
 (86201, 86001, 'GLS86', 'GL scheme', 86301, 86302, '1', '1', 1, '2020-01-01');
insert into t_bcm_isschemeassignentity (fid, fmodelid, fschemeid, fentityid, frange, fapplytype) values
 (86211, 86001, 86201, 86102, 10, '1'), (86212, 86001, 86201, 86103, 10, '1');
-- The scheme's source dimensions.
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber, fname, fentitynumber) values
 (86251, 86201, 'Entity', 'org', 'bos_org'), (86252, 86201, 'AccountView', 'account', 'bd_accountview'),
 (86253, 86201, 'Period', 'period', 'bd_period'), (86254, 86201, 'Currency', 'currency', 'bd_currency'),
 (86255, 86201, 'ChangeType', 'fetch type', 'bcm_fetchtype'), (86256, 86201, 'AccountBookType', 'book type', 'bd_accountbookstype');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fname, fmappedtype, fsequence) values
 (86221, 86201, 'Entity', 'Entity', '1', 1), (86222, 86201, 'Year', 'Year', '1', 2), (86223, 86201, 'Period', 'Period', '1', 3),
 (86224, 86201, 'Account', 'Account', '4', 4), (86225, 86201, 'Currency', 'Currency', '1', 5);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (86261, 86221, 1, 86251), (86262, 86222, 1, 86253), (86263, 86223, 1, 86253),
 (86264, 86224, 1, 86252), (86265, 86224, 2, 86255), (86266, 86224, 3, 86256), (86267, 86225, 1, 86254);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values
 (86231, 86221, 1, 86010), (86232, 86222, 1, 86013), (86233, 86223, 1, 86014), (86234, 86224, 1, 86015), (86235, 86225, 1, 86011),
 (86236, 86224, 2, 86012), (86237, 86224, 3, 86016);
insert into t_bcm_issinglemap (fid, fschemeid, fdimmapid, fscope, fsrcmembnumber, ftargmembid, ftargmembnumber) values
 (86241, 86201, 86221, 1, 'ORG-J', 86102, 'J86'), (86242, 86201, 86221, 1, 'ORG-K', 86103, 'K86'),
 (86243, 86201, 86222, 1, '202601', 86130, 'FY2026'), (86244, 86201, 86223, 1, '202601', 86140, 'M01'),
 (86249, 86201, 86225, 1, 'CNY', 86111, 'CNY');
insert into t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) values
 (86245, 86241, 1, 86251, 'ORG-J'), (86246, 86242, 1, 86251, 'ORG-K'), (86247, 86243, 1, 86253, '202601'), (86248, 86244, 1, 86253, '202601'),
 (86250, 86249, 1, 86254, 'CNY');
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values (86271, 86201, 86224), (86272, 86201, 86224);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (86273, 86271, 1, 86252, '1001', 1), (86274, 86271, 2, 86255, 'endlocal', 1), (86275, 86271, 3, 86256, 'BT86', 1),
 (86276, 86272, 1, 86252, '2202', 1), (86277, 86272, 2, 86255, 'endlocal', 1), (86278, 86272, 3, 86256, 'BT86', 1);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (86279, 86271, 1, 86015, 'B1'), (86280, 86272, 1, 86015, 'B2'), (86281, 86271, 2, 86012, 'S86'), (86282, 86272, 2, 86012, 'S86'),
 (86283, 86271, 3, 86016, 'IRpt'), (86284, 86272, 3, 86016, 'IRpt');
-- User 1 manages model 86001.
insert into t_bcm_modelperm (fid, fmodelid) values (86401, 86001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, feusers) values (86402, 86401, 1);
-- The ledger: orgs ORG-J and ORG-K keep books of type BT86 on chart AT86 (accounts 1001 debit, 2202 credit) in
-- periods of type 86530; their current period is 202602, so 202601 is closed.
insert into t_bos_org (fid, fnumber, fname) values (86501, 'ORG-J', 'org j'), (86502, 'ORG-K', 'org k');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (86511, 'BT86', 'main book');
insert into t_bd_accounttable (fid, fnumber, fname) values (86521, 'AT86', 'chart');
insert into t_bd_period (fid, fnumber, fperiodtype, fperiodyear, fperiodnumber, fbegindate, fenddate) values
 (86531, '202601', 86530, 2026, 1, '2026-01-01', '2026-01-31'), (86532, '202602', 86530, 2026, 2, '2026-02-01', '2026-02-28');
insert into t_bd_periodtype (fid, fnumber, fname) values (86530, 'PT86', 'months');
insert into t_gl_accountbook (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fcurperiod) values
 (86541, 'BOOK-J', 86501, 86511, 86521, 86530, 86532), (86542, 'BOOK-K', 86502, 86511, 86521, 86530, 86532);
insert into t_bd_accountview (fid, fnumber, fname, faccounttableid, fisleaf, fdc, fstartdate, fenddate) values
 (86551, '1001', 'cash', 86521, '1', 1, '2000-01-01', '2099-12-31'), (86552, '2202', 'payables', 86521, '1', -1, '2000-01-01', '2099-12-31');
-- Balances: 2202 of ORG-J is kept on two rows of assist values (30 + 10); rows of 202602 and of another book type
-- don't count.
insert into t_gl_balance (fid, forg, fbooktype, fperiod, faccount, fcurrency, fassgrp, fendlocal) values
 (86601, 'ORG-J', 'BT86', '202601', '1001', 'CNY', '', 100),
 (86602, 'ORG-J', 'BT86', '202601', '2202', 'CNY', '{"supplier":"S1"}', 30),
 (86603, 'ORG-J', 'BT86', '202601', '2202', 'CNY', '{"supplier":"S2"}', 10),
 (86604, 'ORG-K', 'BT86', '202601', '1001', 'CNY', '', 70),
 (86605, 'ORG-K', 'BT86', '202601', '2202', 'CNY', '', 25),
 (86606, 'ORG-K', 'BT86', '202602', '1001', 'CNY', '', 999),
 (86607, 'ORG-K', 'BTX', '202601', '1001', 'CNY', '', 999);
