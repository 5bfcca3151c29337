-- Seed for: task kd.fi.bcm.business.invest.taskjob.InvElimPaperCalculateJobHandler (after inv-cube.sql)
-- Process RAdj of model 87001; paper template PT1 (87601, RAdj), a generated sheet with one investment relation in
-- column B (merge org G87 in B2, investee E87 in B4, member ids kept in the cells) and the formulas
-- B5 = V(K1 of the investee)*0.6 and B6 = ROUND(V(K2 of the investee)/3,1); PT2 (87602, IRpt, no elimination
-- process). Their papers P1 (87611) and P2 (87612) of E87; P1 also names holder H87 in B3 and has B7 = DESP(None), the
-- share scale of H87's latest relation in E87 up to March's end (40 in 2025, 70 on 2026-03-20, 90 in April).
delete from t_bcm_papertemplate where fid between 87601 and 87602;
delete from t_bcm_invlimsheetentity where fid between 87611 and 87612;
delete from t_bcm_invsharerela where fmodelid = 87001;
insert into t_bcm_invsharerela (fid, fmodelid, fshareholderid, finvesteecompanyid, finvestdate, fsharescale) values
 (87201, 87001, 87193, 87102, '2025-12-31', 40), (87202, 87001, 87193, 87102, '2026-03-20', 70), (87203, 87001, 87193, 87102, '2026-04-10', 90);
insert into t_bcm_processmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (87183, 87001, 87017, 'RAdj', 'RAdj', 87180, 'Process!RAdj', 2, 3, '1', '1');
insert into olap_member (cube, dim, member) values ('CK87', 'Process', 'RAdj');
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fname, fprocessid, fexecuteorder, fdata) values
 (87601, 87001, 'PT1', 'PT1', 87183, 1, '{"sheets":[{"name":"PT1","userObject":{"NEWDATA":"","inv_relation_count":1},"cells":[{"r":0,"c":1,"uo":{"InvRelaTypeEnum":"S"}},{"r":1,"c":1,"uo":{"id":87101}},{"r":3,"c":1,"uo":{"id":87102}},{"r":4,"c":1,"f":"V(\"A.K1\",\"BP.IRpt\",\"E.$INVESTORG\")*0.6"},{"r":5,"c":1,"f":"ROUND(V(\"A.K2\",\"BP.IRpt\",\"E.$INVESTORG\")/3,1)"}]}]}'),
 (87602, 87001, 'PT2', 'PT2', 87181, 2, '{"sheets":[{"name":"PT2"}]}');
insert into t_bcm_invlimsheetentity (fid, fmodelid, ftemplateid, fnumber, fname, fscenarioid, fyearid, fperiodid, fentityid, fdata) values
 (87611, 87001, 87601, 'P1', 'P1', 87120, 87130, 87140, 87102, '{"sheets":[{"name":"PT1","userObject":{"NEWDATA":"","inv_relation_count":1},"cells":[{"r":0,"c":1,"uo":{"InvRelaTypeEnum":"S"}},{"r":1,"c":1,"uo":{"id":87101}},{"r":2,"c":1,"uo":{"id":87193}},{"r":3,"c":1,"uo":{"id":87102}},{"r":4,"c":1,"f":"V(\"A.K1\",\"BP.IRpt\",\"E.$INVESTORG\")*0.6"},{"r":5,"c":1,"f":"ROUND(V(\"A.K2\",\"BP.IRpt\",\"E.$INVESTORG\")/3,1)"},{"r":6,"c":1,"f":"DESP(\"None\",\"\",\"\",\"\",\"\",\"\",\"\")"}]}]}'),
 (87612, 87001, 87602, 'P2', 'P2', 87120, 87130, 87140, 87102, '{"sheets":[{"name":"PT2"}]}');
