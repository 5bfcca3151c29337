-- Model 60001 (MC60), as kd.fi.bcm.common.cache.MemberReader reads it: its dimensions and member trees.
-- Entity tree: Entity > P60 (CNY) > A60 (CNY), B60 (USD); Entity > RP60 (a rate scheme). Scenario S60, year FY60, period M60, accounts ACC60, ACC61, process IRpt.
delete from t_bcm_model where fid = 60001;
delete from t_bcm_dimension where fid between 60010 and 60019;
delete from t_bcm_structofent where fid between 60100 and 60109;
delete from t_bcm_dimensionmodifylog where fmodelid = 60001;
delete from t_bcm_currencymembertree where fmodelid = 60001;
delete from t_bcm_currencymember where fmodelid = 60001;
delete from t_bcm_scenemembertree where fid between 60120 and 60129;
delete from t_bcm_fymembertree where fid between 60130 and 60139;
delete from t_bcm_periodmembertree where fid between 60140 and 60149;
delete from t_bcm_structofaccount where fid between 60150 and 60159;
delete from t_bcm_processmembertree where fid between 60160 and 60169;
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (60001, 'MC60', 'MC60', 'merge model');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (60010, 60001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (60011, 60001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (60012, 60001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (60013, 60001, 'Year', 'Year', 'Y', 'bcm_fymembertree', 4),
 (60014, 60001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (60015, 60001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (60016, 60001, 'Process', 'Process', 'R', 'bcm_processmembertree', 7);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (60110, 60001, 60011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (60111, 60001, 60011, 'CNY', 'CNY', 60110, 'Currency!CNY', 2, 1, '1', '1'),
 (60112, 60001, 60011, 'USD', 'USD', 60110, 'Currency!USD', 2, 2, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 60001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (60100, 60001, 60010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (60101, 60001, 60010, 'P60', 'P60', 60100, 'Entity!P60', 2, 1, '0', '1', 60111),
 (60102, 60001, 60010, 'A60', 'A60', 60101, 'Entity!P60!A60', 3, 1, '1', '1', 60111),
 (60103, 60001, 60010, 'B60', 'B60', 60101, 'Entity!P60!B60', 3, 2, '1', '1', 60112),
 (60104, 60001, 60010, 'RP60', 'RP60', 60100, 'Entity!RP60', 2, 2, '1', '1', 0);
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (60120, 60001, 60012, 'S60', 'S60', 0, 'S60', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (60130, 60001, 60013, 'FY60', 'FY60', 0, 'FY60', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (60140, 60001, 60014, 'M60', 'M60', 0, 'M60', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fdatatype, fismerge) values
 (60150, 60001, 60015, 'ACC60', 'ACC60', 0, 'ACC60', 1, 1, '1', '1', '1', '1'),
 (60151, 60001, 60015, 'ACC61', 'ACC61', 0, 'ACC61', 1, 2, '1', '1', '1', '0');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (60160, 60001, 60016, 'IRpt', 'IRpt', 0, 'IRpt', 1, 1, '1', '1');
-- CM006: member changes reach the model's cube
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null, fparams clob, primary key (fmodelid, fnumber));
delete from epbs_paramsetting where fmodelid = 60001;
insert into epbs_paramsetting (fmodelid, fnumber, fparams) values (60001, 'CM006', 'true');
-- ACC61 takes no part in merging. Merge structure in S60/FY60/M60: B60 is not merged into P60.
delete from t_bcm_mergestructinfo where fmodelid = 60001;
insert into t_bcm_mergestructinfo (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgpnumber, forgnumber, fismerge) values
 (60170, 60001, 60120, 60130, 60140, 'P60', 'B60', '0');
