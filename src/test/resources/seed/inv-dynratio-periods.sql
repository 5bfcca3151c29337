-- Model 95701 (DR57): Entity > P57 > A57, B57; scenario S57 open for M_M01 and M_M02; years FY2023 and FY2024 (no FY2022).
-- P57's dynamic share ratios (status 0): level 2 in FY2023 M_M01, M_M02 and FY2024 M_M01, M_M02; a level 0 row in FY2023 M_M01.
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (95701, 'DR57', 'DR57', 'ratio model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (95710, 95701, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (95712, 95701, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 2),
 (95713, 95701, 'Year', 'Year', 'FY', 'bcm_fymembertree', 3),
 (95714, 95701, 'Period', 'Period', 'P', 'bcm_periodmembertree', 4);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (95720, 95701, 95710, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (95721, 95701, 95710, 'P57', 'P57', 95720, 'Entity!P57', 2, 1, '0', '1', 0),
 (95722, 95701, 95710, 'A57', 'A57', 95721, 'Entity!P57!A57', 3, 1, '1', '1', 0),
 (95723, 95701, 95710, 'B57', 'B57', 95721, 'Entity!P57!B57', 3, 2, '1', '1', 0);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (95730, 95701, 95712, 'S57', 'S57', 0, 'S57', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (95740, 95701, 95713, 'FY2023', 'FY2023', 0, 'FY2023', 1, 1, '1', '1'),
 (95741, 95701, 95713, 'FY2024', 'FY2024', 0, 'FY2024', 1, 2, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (95750, 95701, 95714, 'M_M01', 'M_M01', 0, 'M_M01', 1, 1, '1', '1', '1', '1', '1', '31'),
 (95751, 95701, 95714, 'M_M02', 'M_M02', 0, 'M_M02', 1, 2, '1', '1', '2', '1', '2', '28');
insert into t_bcm_scenemembertree_sceneperiod (fentryid, fid, ffbasedataidid) values (95731, 95730, 95750), (95732, 95730, 95751);
insert into t_bcm_dynamicstockratio (fid, fmodelid, fscenarioid, fyearid, fperiodid, fmergeid, fshareholderid, finvesteecompanyid, flevel, fstatus, fsharescale) values
 (95761, 95701, 95730, 95740, 95750, 95721, 95722, 95723, '2', '0', 0.1),
 (95762, 95701, 95730, 95740, 95751, 95721, 95722, 95723, '2', '0', 0.2),
 (95763, 95701, 95730, 95741, 95750, 95721, 95722, 95723, '2', '0', 0.3),
 (95764, 95701, 95730, 95741, 95751, 95721, 95722, 95723, '2', '0', 0.4),
 (95765, 95701, 95730, 95740, 95750, 95721, 95722, 95723, '0', '0', 0.5);
