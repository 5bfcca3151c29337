-- Seed for: InvElimSpreadGenerateService (after inv-cube.sql, inv-paper-template.sql and inv-elim.sql). Paper template PTG (87661) keeps
-- its values in the extended data model IM87 (87910) of group IG87, member X1 (87902); its paper of G87 (87920) has X1
-- in A5 and, for the relation of H87 in E87 (column B), the value 180, stored as investment extended data. Its entry
-- set PE1 (87930, relation type 1): K1 debit and K2 credit, each X1 on intercompany ICNone.
delete from t_bcm_structofextend where fmodelid = 87001;
delete from t_bcm_extendsmodel where fmodelid = 87001;
delete from t_bcm_extmodelfield where fid = 87911;
delete from t_bcm_invsheetttplentrys where fid = 87930;
delete from t_bcm_invsheetttplentrys_entryentity where fid = 87930;
delete from t_bcm_extenddata_inv where fmodelnumber = 'CK87';
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fname, fparentid, flongnumber, fdatatype, ffieldmapped, fgrouptype) values
 (87901, 87001, 'IG87', 'invest values', 0, 'IG87', '', '', '2'),
 (87902, 87001, 'X1', 'minority', 87901, 'IG87!X1', '1', 'numext1', '2');
insert into t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroupid, fenable) values (87910, 87001, 'IM87', 'invest', 87901, '1');
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (87911, 87910, 87902, 1);
update t_bcm_papertemplate set fextdimidid = 87910 where fid = 87661;
insert into t_bcm_invlimsheetentity (fid, fmodelid, ftemplateid, fnumber, fname, fscenarioid, fyearid, fperiodid, fentityid, fdata) values
 (87920, 87001, 87661, 'PTG_V1.0', 'PTG', 87120, 87130, 87140, 87101, '{"sheets":[{"name":"PTG","userObject":{"startRow":0,"startCol":0,"inv_relation_count":1},"cells":[{"r":0,"c":1,"v":"direct","uo":{"InvRelaTypeEnum":"1","CatalogEnum":"0"}},{"r":1,"c":1,"v":"G87","uo":{"number":"G87","id":87101}},{"r":2,"c":1,"v":"H87","uo":{"number":"H87","id":87193}},{"r":3,"c":1,"v":"E87","uo":{"number":"E87","id":87102}},{"r":4,"c":0,"v":"minority","uo":{"number":"X1"}},{"r":4,"c":1,"v":180.0}]}]}');
insert into t_bcm_extenddata_inv (fid, fmodelnumber, fscenario, fyear, fperiod, forg, fmerge, finternalcompany, fentity, faccount, frelationtype, fcategorized, fdatamodel, ftemplatenumber, fdatatype, fnumvalue) values
 (87921, 'CK87', 'S87', 'FY2026', 'M03', 'G87', 'G87', 'H87', 'E87', 'X1', '1', '0', 'IM87', 'PTG', '1', 180);
insert into t_bcm_invsheetttplentrys (fid, fsheettemplateid, fnumber, fname, frelationtypeid) values (87930, 87661, 'PE1', 'PE1', 87651);
insert into t_bcm_invsheetttplentrys_entryentity (fentryid, fid, fseq, faccountid, finternalcompanyid, fruleexpr, fruleexprdept) values
 (87931, 87930, 1, 87151, 87192, '87902', ''),
 (87932, 87930, 2, 87152, 87192, '', '87902');
