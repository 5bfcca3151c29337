-- Seed for: upgrade kd.fi.bcm.business.upgrade.CheckTmplDataSortRuleUpgradeService
-- Model 5101 has the DataSort (5111) and MultiGAAP (5112) dimensions. Its template rows: 5122 has
-- both members, 5123 only a MultiGAAP member, 5124 already has its data sort detail. Layout 5131
-- already has the data sort column. Model 5102 has neither dimension: its row 5142 stays as it is.
create table if not exists t_bcm_checktmpl_detail (fdetailid bigint not null primary key, fentryid bigint,
  fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
create table if not exists t_bcm_checktmpl_eldetail (fdetailid bigint not null primary key, fentryid bigint,
  fseq int, fdimension bigint, fscope int, fmemberid bigint, fsign varchar(50));
delete from t_bcm_model where fid in (5101, 5102);
delete from t_bcm_dimension where fid in (5111, 5112);
delete from t_bcm_checktmpl where fid in (5121, 5141);
delete from t_bcm_checktmplentry where fid in (5121, 5141);
delete from t_bcm_checktmpl_detail where fentryid between 5122 and 5142;
delete from t_bcm_checktmpl_eldetail where fentryid between 5122 and 5142;
delete from t_bcm_checkrptlot where fid = 5131;
delete from t_bcm_checkrptlotentry where fid = 5131;
insert into t_bcm_model (fid, fnumber, freporttype) values (5101, 'CDS5101', '1');
insert into t_bcm_model (fid, fnumber, freporttype) values (5102, 'CDS5102', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber) values (5111, 5101, 'DataSort');
insert into t_bcm_dimension (fid, fmodelid, fnumber) values (5112, 5101, 'MultiGAAP');
insert into t_bcm_checktmpl (fid, fmodelid) values (5121, 5101);
insert into t_bcm_checktmpl (fid, fmodelid) values (5141, 5102);
insert into t_bcm_checktmplentry (fentryid, fid, fdatasortid, fmultigaapid) values (5122, 5121, 901, 902);
insert into t_bcm_checktmplentry (fentryid, fid, fdatasortid, fmultigaapid) values (5123, 5121, 0, 903);
insert into t_bcm_checktmplentry (fentryid, fid, fdatasortid, fmultigaapid) values (5124, 5121, 904, 0);
insert into t_bcm_checktmplentry (fentryid, fid, fdatasortid, fmultigaapid) values (5142, 5141, 905, 906);
insert into t_bcm_checktmpl_detail values (5125, 5124, 0, 5111, 10, 904, 'datasorttree');
insert into t_bcm_checkrptlot (fid, fmodelid) values (5131, 5101);
insert into t_bcm_checkrptlotentry (fentryid, fid, fseq, fcolumnnumber) values (5132, 5131, 1, 'entrydatasort');
