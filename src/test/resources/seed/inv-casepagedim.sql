-- Model PD37 (37001), view V37 (37060): Entity > G37 > A37, B37; S37 (bound to M06) / FY2026 / M06 (2026-06).
-- A37 and B37 are newly added in M06; case NA37 (newAdd, of V37 and S37) has B37's M06 page dimension already.
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (37001, 'PD37', 'PD37', 'case page dims 37', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq, ffieldmapped, fissysdimension) values
 (37010, 37001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1, 'entity', '1'),
 (37011, 37001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2, 'currency', '1'),
 (37012, 37001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3, 'scenario', '1'),
 (37013, 37001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4, 'year', '1'),
 (37014, 37001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5, 'period', '1');
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (37110, 37001, 37011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (37111, 37001, 37011, 'CNY', 'CNY', 37110, 'Currency!CNY', 2, 1, '1', '1');
insert into t_bcm_cslscheme (fid, fmodel, fdimensionid, fnumber, fname) values (37060, 37001, 37010, 'V37', 'view 37');
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid, fcslschemeid, fisexchangerate, fstatus) values
 (37100, 37001, 37010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0, 0, '0', 'C'),
 (37101, 37001, 37010, 'G37', 'G37', 37100, 'Entity!G37', 2, 1, '0', '1', 37111, 37060, '0', 'C'),
 (37102, 37001, 37010, 'A37', 'A37', 37101, 'Entity!G37!A37', 3, 1, '1', '1', 37111, 37060, '0', 'C'),
 (37103, 37001, 37010, 'B37', 'B37', 37101, 'Entity!G37!B37', 3, 2, '1', '1', 37111, 37060, '0', 'C');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (37120, 37001, 37012, 'S37', 'S37', 0, 'S37', 1, 1, '1', '1');
insert into t_bcm_scenemembertree_sceneperiod (fentryid, fid, fseq, ffbasedataidid) values (37125, 37120, 1, 37141);
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (37130, 37001, 37013, 'FY2026', 'FY2026', 0, 'FY2026', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (37141, 37001, 37014, 'M06', 'M06', 0, 'M06', 1, 1, '1', '1', '6', '1', '6', '30');
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values
 (37621, 37001, 'initNewlyAdded', 'new', '1', 1, '1', '1'), (37622, 37001, 'newAdd', 'added', '1', 2, '1', '1');
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate) values
 (37811, 37101, 1, 'initNewlyAdded', '2025-01-01'), (37812, 37102, 1, 'initNewlyAdded', '2025-01-01'),
 (37813, 37103, 1, 'initNewlyAdded', '2025-01-01'), (37814, 37102, 2, 'newAdd', '2026-06-15'),
 (37815, 37103, 2, 'newAdd', '2026-06-20');
insert into t_bcm_invchangecase (fid, fmodelid, fnumber, fname, fchangetype, fchargeagainst, fstatus) values
 (37501, 37001, 'NA37', 'new add 37', 'newAdd', '0', '1');
insert into t_bcm_invchangecase_scenarios (fentryid, fid, fseq, fscenariomebid, fisexcept, fscenarioscope) values (37511, 37501, 1, 37120, '0', '10');
insert into t_bcm_invchangecase_distributeentry (fentryid, fid, fseq, fcslschemeid) values (37521, 37501, 1, 37060);
insert into t_bcm_invcasepagedim (fid, fmodelid, fscenarioid, fcase, fyearid, fperiodid, ftarperiodid, forgid, ftarorgid, ftarparentorgid, ftarorgnumber, fstatus, fsourcetype) values
 (37601, 37001, 37120, 37501, 37130, 37141, 37141, 37103, 37103, 37101, 'G37', '1', '1');
-- User 1 may write S37 and G37.
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype) values
 (37901, 37001, 37012, 'bcm_scenemembertree', 37120, 10, 1, '0', 1, 'bos_user'),
 (37902, 37001, 37010, 'bcm_entitymembertree', 37101, 10, 1, '0', 1, 'bos_user');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree;
