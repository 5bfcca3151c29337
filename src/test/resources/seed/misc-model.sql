-- Model 76001 (MI76): Entity > P76 > A76, B76 (CNY); scenario S76, year FY76, period M76; accounts X76 (input) and
-- C76 (calculated); process IRpt; audit trail EntityInput. Its cube has the lock measure FLock.
-- Extended group EG76 (common) with AMT (numext1) and NOTE (textext1); extended model EM76 over it.
-- Model 76002 (MJ76) has a cube without FLock.
delete from t_bcm_model where fid in (76001, 76002);
delete from t_bcm_dimension where fmodelid = 76001;
delete from t_bcm_structofent where fmodelid = 76001;
delete from t_bcm_currencymembertree where fmodelid = 76001;
delete from t_bcm_scenemembertree where fmodelid = 76001;
delete from t_bcm_fymembertree where fmodelid = 76001;
delete from t_bcm_periodmembertree where fmodelid = 76001;
delete from t_bcm_structofaccount where fmodelid = 76001;
delete from t_bcm_processmembertree where fmodelid = 76001;
delete from t_bcm_audittrialmembertree where fmodelid = 76001;
delete from t_bcm_structofextend where fmodelid = 76001;
delete from t_bcm_extendsmodel where fmodelid = 76001;
delete from t_bcm_extdatalock where fmodelid in (76001, 76002);
delete from t_bcm_extenddata where fmodelnumber = 'MI76';
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (76001, 'MI76', 'MI76', 'misc model'), (76002, 'MJ76', 'MJ76', 'no lock model');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (76010, 76001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1),
 (76011, 76001, 'Currency', 'Currency', 'C', 'bcm_currencymembertree', 2),
 (76012, 76001, 'Scenario', 'Scenario', 'S', 'bcm_scenemembertree', 3),
 (76013, 76001, 'Year', 'Year', 'FY', 'bcm_fymembertree', 4),
 (76014, 76001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (76015, 76001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6),
 (76016, 76001, 'Process', 'Process', 'BP', 'bcm_processmembertree', 7),
 (76017, 76001, 'AuditTrail', 'AuditTrail', 'AT', 'bcm_audittrialmembertree', 8);
insert into t_bcm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76110, 76001, 76011, 'Currency', 'Currency', 0, 'Currency', 1, 1, '0', '1'),
 (76111, 76001, 76011, 'CNY', 'CNY', 76110, 'Currency!CNY', 2, 1, '1', '1');
merge into t_bd_currency (fid, fnumber, fname) key (fid) select fid, fnumber, fname from t_bcm_currencymembertree where fmodelid = 76001;
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (76100, 76001, 76010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (76101, 76001, 76010, 'P76', 'P76', 76100, 'Entity!P76', 2, 1, '0', '1', 76111),
 (76102, 76001, 76010, 'A76', 'A76', 76101, 'Entity!P76!A76', 3, 1, '1', '1', 76111),
 (76103, 76001, 76010, 'B76', 'B76', 76101, 'Entity!P76!B76', 3, 2, '1', '1', 76111);
-- the model's general rate scheme is P76 (not converted automatically)
delete from t_bcm_basecvtformula where fmodelid = 76001;
insert into t_bcm_basecvtformula (fid, fmodelid, fscenario, fexchangerateid, fisautoconvert) values (76104, 76001, 0, 76101, '0');
insert into t_bcm_scenemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76120, 76001, 76012, 'S76', 'S76', 0, 'S76', 1, 1, '1', '1');
insert into t_bcm_fymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76130, 76001, 76013, 'FY76', 'FY76', 0, 'FY76', 1, 1, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76140, 76001, 76014, 'M76', 'M76', 0, 'M76', 1, 1, '1', '1');
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fiscaltype) values
 (76150, 76001, 76015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1', '0'),
 (76151, 76001, 76015, 'X76', 'sales', 76150, 'Account!X76', 2, 1, '1', '1', '0'),
 (76152, 76001, 76015, 'C76', 'margin', 76150, 'Account!C76', 2, 2, '1', '1', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76160, 76001, 76016, 'Process', 'Process', 0, 'Process', 1, 1, '0', '1'),
 (76161, 76001, 76016, 'IRpt', 'IRpt', 76160, 'Process!IRpt', 2, 1, '1', '1');
insert into t_bcm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (76170, 76001, 76017, 'AuditTrail', 'AuditTrail', 0, 'AuditTrail', 1, 1, '0', '1'),
 (76171, 76001, 76017, 'EntityInput', 'EntityInput', 76170, 'AuditTrail!EntityInput', 2, 1, '1', '1');
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype) values
 (76400, 76001, 'EG76', 'loans detail', 0, 'EG76', '', '', '1'),
 (76401, 76001, 'AMT', 'amount', 76400, 'EG76!AMT', '1', 'numext1', '1'),
 (76402, 76001, 'NOTE', 'note', 76400, 'EG76!NOTE', '2', 'textext1', '1');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable) values (76410, 76001, 'EM76', 'loans', 76400, '1');
create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000));
delete from olap_cube where cube in ('MI76', 'MJ76');
insert into olap_cube values ('MI76', 'misc model'), ('MJ76', 'no lock model');
create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20), props varchar(4000), primary key(cube, measure));
delete from olap_measure where cube in ('MI76', 'MJ76');
insert into olap_measure (cube, measure, data_type) values ('MI76', 'FMoney', 'decimal'), ('MI76', 'FLock', 'int64'), ('MJ76', 'FMoney', 'decimal');
