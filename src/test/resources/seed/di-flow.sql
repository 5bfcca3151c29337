-- After di-integration.sql (model DI85). Scheme 88100 (DIF85) takes its rows from the source object 88540 (a table
-- of data source SRC88: acct, org, amount, fys, pers) through service flow FLOW88, whose inputs are the org (from the entity
-- mapping: any ORG to the member of the same number) and the period (its default M85); FYS 2085 and PERS 01 map to
-- FY85 and M85; its import table for
-- FY85/M85 is not made yet. Execution record 88900 of E85 waits.
insert into t_isc_service_flow (fid, fnumber, fname, fenable) values (88530, 'FLOW88', 'flow 88', '1');
insert into t_isc_data_source (fid, fnumber, fname) values (88550, 'SRC88', 'source db'), (88551, 'BCM88', 'consolidation db');
insert into t_isc_metadata_schema (fid, fnumber, fname, fgroupid) values (88540, 'GL_ROWS', 'ledger rows', 88550);
insert into t_isc_metadata_schema_prop_entryentity (fentryid, fid, fseq, fprop_name, fprop_label, fdata_type, fis_primary_key) values
 (88541, 88540, 1, 'id', 'id', 'bigint', '1'), (88542, 88540, 2, 'acct', 'account', 'varchar', '0'),
 (88543, 88540, 3, 'org', 'org', 'varchar', '0'), (88544, 88540, 4, 'amount', 'amount', 'decimal', '0'),
 (88545, 88540, 5, 'fys', 'year', 'varchar', '0'), (88546, 88540, 6, 'pers', 'period', 'varchar', '0');
insert into t_bcm_isscheme (fid, fmodelid, fnumber, fissrcid, fistargid, fsinglemetric, fenable, fserviceflowid, fsourceobjid, ftargetsysid)
 values (88100, 85001, 'DIF85', 85090, 85091, 'amount', '1', 88530, 88540, 88551);
insert into t_bcm_isscheme_entryentity (fentryid, fid, fseq, fparamname, fsrcparamnumber, fdefaultvalue, fflowparam) values
 (88110, 88100, 1, 'Entity', 'ORG', 'E0', 1), (88111, 88100, 2, 'period', '', 'M85', 2);
insert into t_bcm_isbaseentlist (fid, fschemeid, fnumber) values (88200, 88100, 'ACCT'), (88201, 88100, 'ORG'), (88202, 88100, 'FYS'),
 (88203, 88100, 'PERS');
insert into t_bcm_isdimmap (fid, fschemeid, fnumber, fmappedtype, fsequence) values
 (88300, 88100, 'Account-ACCT', '1', 1), (88301, 88100, 'Entity-ORG', '1', 2), (88302, 88100, 'Year-FYS', '1', 3),
 (88303, 88100, 'Period-PERS', '1', 4);
insert into t_bcm_isdimmap_isdimmapsrcentry (fentryid, fid, fseq, fsrcdimensionid) values
 (88310, 88300, 1, 88200), (88311, 88301, 1, 88201), (88312, 88302, 1, 88202), (88313, 88303, 1, 88203);
insert into t_bcm_isdimmap_isdimmaptargentry (fentryid, fid, fseq, ftagdimensionid) values
 (88320, 88300, 1, 85015), (88321, 88301, 1, 85010), (88322, 88301, 2, 85011), (88323, 88301, 3, 85016), (88324, 88302, 1, 85013),
 (88325, 88303, 1, 85014);
insert into t_bcm_isgroupmap (fid, fschemeidid, fdimmapid) values (88400, 88100, 88300), (88403, 88100, 88301), (88404, 88100, 88302), (88405, 88100, 88303);
insert into t_bcm_isgroupmap_isgroupsrcmapentry (fentryid, fid, fseq, fsrcdimensionid, fsrcmembnumber, fscope) values
 (88410, 88400, 1, 88200, '1001', 1), (88414, 88403, 1, 88201, '*', 1), (88415, 88404, 1, 88202, '2085', 1),
 (88416, 88405, 1, 88203, '01', 1);
insert into t_bcm_isgroupmap_isgrouptargmapentry (fentryid, fid, fseq, ftardimensionid, ftarmembnumber) values
 (88420, 88400, 1, 85015, 'A1'), (88423, 88403, 1, 85010, '*'), (88424, 88403, 2, 85011, 'CNY'), (88425, 88403, 3, 85016, 'IRpt'),
 (88426, 88404, 1, 85013, 'FY85'), (88427, 88405, 1, 85014, 'M85');
insert into t_bcm_isschemeexecuterec (fid, fmodelid, fschemeid, forgid, fscenarioid, ffyid, fperiodid, fcurrencyid, fcheckstatus, fcollectstatus)
 values (88900, 85001, 88100, 85021, 85040, 85050, 85060, 85031, 0, 0);
