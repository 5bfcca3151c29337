-- Seed for: task kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler (after inv-paper-template.sql)
-- G87 gets a second direct relation, holder G87 (intercompany member 87191) in investee H87, and template PTG gets
-- A7 = 10 and, outside the relation columns, C7 = SUM(A7:A7), an area before them.
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fisdelete, fseq) values
 (87672, 87001, 87120, 87130, 87140, 87101, 87191, 87103, '1', '0', 2);
update t_bcm_papertemplate set fdata = replace(fdata, '{"r":6,"c":1,"f":"B5+B6"}', '{"r":6,"c":1,"f":"B5+B6"},{"r":6,"c":0,"v":10},{"r":6,"c":2,"f":"SUM(A7:A7)"}') where fid = 87661;
