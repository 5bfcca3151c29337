-- Seed for: task kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler (after inv-cube.sql)
-- Model 87001's elimination paper catalog (87571) holds paper template PTG (87661, enabled, process EJE, relation type 1,
-- distributed to G87): a sheet whose column B takes the relations, with the formulas B5 = V(K1 of the investee)*0.6,
-- B6 = ROUND(V(K2 of the investee)/3,1) and B7 = B5+B6. G87 has one direct relation in S87/FY2026/M03: holder H87
-- (intercompany member 87193) in investee E87.
delete from t_bcm_papertemplatecatalog where fid = 87571;
delete from t_bcm_papertemplate where fid = 87661;
delete from t_bcm_papertemplate_invrelationtype where fid = 87661;
delete from t_bcm_invrelatype where fmodelid = 87001;
delete from t_bcm_distributionentity where fmodelid = 87001;
delete from t_bcm_invrelation where fmodelid = 87001;
delete from t_bcm_invlimsheetentity where fmodelid = 87001;
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87184, 87001, 87017, 'EJE', 'EJE', 87180, 'Process!EJE', 2, 4, '1', '1');
insert into olap_member (cube, dim, member) values ('CK87', 'Process', 'EJE');
insert into t_bcm_papertemplatecatalog (fid, fmodelid, fnumber) values (87571, 87001, 'InvElim');
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fname, fstatus, ftemplatetype, fprocessid, fexecuteorder, fversionnumber, ftemplatecatalogid, fdata) values
 (87661, 87001, 'PTG', 'PTG', '1', 'INVELIM', 87184, 1, 1, 87571, '{"sheets":[{"name":"PTG","userObject":{"startRow":0,"startCol":0},"cells":[{"r":4,"c":0,"v":"sales"},{"r":5,"c":0,"v":"costs"},{"r":4,"c":1,"f":"V(\"A.K1\",\"BP.IRpt\",\"E.$INVESTORG\")*0.6"},{"r":5,"c":1,"f":"ROUND(V(\"A.K2\",\"BP.IRpt\",\"E.$INVESTORG\")/3,1)"},{"r":6,"c":1,"f":"B5+B6"}]}]}');
insert into t_bcm_invrelatype (fid, fmodelid, fnumber, fname, fcategorized, fisuse) values (87651, 87001, '1', 'direct', '0', '1');
insert into t_bcm_papertemplate_invrelationtype (fentryid, fid, ffbasedataidid) values (87662, 87661, 87651);
insert into t_bcm_distributionentity (fid, fmodelid, ftemplateid, fentityid, fmemrangdecombo, feffectway) values (87663, 87001, 87661, 87101, 10, 1);
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fisdelete, fseq) values
 (87671, 87001, 87120, 87130, 87140, 87101, 87193, 87102, '1', '0', 1);
-- The running user (1) administers the model.
delete from t_bcm_modelperm where fid = 87681;
delete from t_bcm_modelperm_modelpermentry where fid = 87681;
insert into t_bcm_modelperm (fid, fmodelid) values (87681, 87001);
insert into t_bcm_modelperm_modelpermentry (fentryid, fid, fseq, feusers) values (87681, 87681, 1, 1);
