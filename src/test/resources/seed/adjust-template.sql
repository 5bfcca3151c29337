-- Seed for adjustments made from common templates (after adjust-currency.sql): templates of model
-- 52001 in process ERAdj, given to D52. Their rows vary by Account; process ERAdj, currency EC, audit
-- trail EJE and change type CT0 are common to them. TPL-1 (52501): AR debit 100, AP credit 100.
-- TPL-2 (52502): AR debit =V("BP.RAdj")*2 (the figure of its row in RAdj, doubled), AP credit =B2.
delete from t_bcm_papertemplate where fmodelid = 52001;
delete from t_bcm_papertemplate_commembentry where fid in (52501, 52502);
delete from t_bcm_papertemplate_spreadmembentry where fid in (52501, 52502);
delete from t_bcm_distributionentity where fmodelid = 52001;
insert into t_bcm_papertemplate (fid, fmodelid, fnumber, fname, fstatus, ftemplatetype, fprocessid, fexecuteorder, fjournaltype, fbalancetype, fdata) values
  (52501, 52001, 'TPL-1', 'template one', '1', '2', 52181, 1, 1, '1', '{"sheets":[{"name":"Sheet1","cells":[
 {"r":0,"c":0,"uo":{"entitysign":"bcm_accountmembertree"},"members":[{"number":"Account","name":"Account","dimension":{"number":"Account","name":"Account","entity":"bcm_accountmembertree"}}]},
 {"r":0,"c":1,"uo":{"entitysign":"debit"}}, {"r":0,"c":2,"uo":{"entitysign":"credit"}},
 {"r":1,"c":0,"v":"AR","uo":{"entitysign":"bcm_accountmembertree","dimNum":"Account","membid":52151}}, {"r":1,"c":1,"v":100},
 {"r":2,"c":0,"v":"AP","uo":{"entitysign":"bcm_accountmembertree","dimNum":"Account","membid":52152}}, {"r":2,"c":2,"v":100}]}]}'),
  (52502, 52001, 'TPL-2', 'template two', '1', '2', 52181, 2, 1, '1', '{"sheets":[{"name":"Sheet1","cells":[
 {"r":0,"c":0,"uo":{"entitysign":"bcm_accountmembertree"},"members":[{"number":"Account","name":"Account","dimension":{"number":"Account","name":"Account","entity":"bcm_accountmembertree"}}]},
 {"r":0,"c":1,"uo":{"entitysign":"debit"}}, {"r":0,"c":2,"uo":{"entitysign":"credit"}},
 {"r":1,"c":0,"v":"AR","uo":{"entitysign":"bcm_accountmembertree","dimNum":"Account","membid":52151}}, {"r":1,"c":1,"f":"V(\"BP.RAdj\")*2"},
 {"r":2,"c":0,"v":"AP","uo":{"entitysign":"bcm_accountmembertree","dimNum":"Account","membid":52152}}, {"r":2,"c":2,"f":"B2"}]}]}');
insert into t_bcm_papertemplate_commembentry (fentryid, fid, fseq, fcomdimensionid, fcommembid) values
  (52511, 52501, 1, 52015, 52143), (52512, 52501, 2, 52017, 52161), (52513, 52501, 3, 52019, 52171), (52514, 52501, 4, 52018, 52181),
  (52515, 52502, 1, 52015, 52143), (52516, 52502, 2, 52017, 52161), (52517, 52502, 3, 52019, 52171), (52518, 52502, 4, 52018, 52181);
insert into t_bcm_papertemplate_spreadmembentry (fentryid, fid, fseq, fspreaddimensionid, fspreadmembid) values
  (52521, 52501, 1, 52016, 0), (52522, 52502, 1, 52016, 0);
insert into t_bcm_distributionentity (fid, fmodelid, ftemplateid, fentityid, fmemrangdecombo, feffectway) values
  (52531, 52001, 52501, 52133, 10, 1), (52532, 52001, 52502, 52133, 10, 1);
