-- Period copy of model 70001's investment settings (seed calc-model.sql first): the merge node P70's
-- relations and dynamic share ratios in S70/FY70/M70 go to M71, where P70 has old rows and the root
-- Entity a relation of its own. The orgs have no change records, so they count as effective in M71 (a
-- dated period of a model with change types). User 1 may write P70; others have no permission on Entity.
delete from t_bcm_periodmembertree where fid = 70141;
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, feffmonth, feffday, fexpmonth, fexpday) values
 (70141, 70001, 70014, 'M71', 'M71', 0, 'M71', 1, 2, '1', '1', '2', '1', '2', '28');
delete from t_bcm_invchangetype where fid = 70621;
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fname, fchange, fdseq, fisdefault, fenable) values (70621, 70001, 'initNewlyAdded', 'new', '1', 1, '1', '1');
delete from t_bcm_memberperm where fid = 70622;
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype) values
 (70622, 70001, 70010, 'bcm_entitymembertree', 70101, 10, 1, '0', 1, 'bos_user');
delete from t_bcm_invrlteffecttemp where fid in (select fid from t_bcm_invrelation where fmodelid = 70001);
delete from t_bcm_invrelation where fmodelid = 70001;
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, fequvscale, fseq, finvrelatype, fsharecaseid) values
 (70601, 70001, 70120, 70130, 70140, 70101, 70102, 70103, 0.6, 1, '1', 70699),
 (70602, 70001, 70120, 70130, 70140, 70102, 70102, 70103, 0.5, 1, '1', 70699),
 (70603, 70001, 70120, 70130, 70141, 70101, 70103, 70102, 0.3, 1, '1', 70699),
 (70604, 70001, 70120, 70130, 70141, 70100, 70103, 70102, 0.2, 1, '1', 70699);
-- P70's relation and group ratio each dispense template 70691 and have a template row without a template.
insert into t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept) values
 (70601, 70611, 0, 'bcm_invelimtemplatebase', 70691, '0'), (70601, 70612, 1, 'bcm_invelimtemplatebase', 0, '0');
delete from t_bcm_dynamicstockratio_effecttemp where fid in (select fid from t_bcm_dynamicstockratio where fmodelid = 70001);
delete from t_bcm_dynamicstockratio where fmodelid = 70001;
insert into t_bcm_dynamicstockratio (fid, fmodelid, fscenarioid, fyearid, fperiodid, fmergeid, fshareholderid, finvesteecompanyid, flevel, fsharescale, fsharecase) values
 (70631, 70001, 70120, 70130, 70140, 70101, 70102, 70103, '2', 0.6, 5),
 (70632, 70001, 70120, 70130, 70140, 70101, 70102, 70103, '0', 0.6, 5),
 (70633, 70001, 70120, 70130, 70141, 70101, 70103, 70102, '2', 0.3, 5),
 (70634, 70001, 70120, 70130, 70141, 70101, 70103, 70102, '0', 0.3, 5);
insert into t_bcm_dynamicstockratio_effecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept) values
 (70631, 70641, 0, 'bcm_invelimtemplatebase', 70691, '0'), (70631, 70642, 1, 'bcm_invelimtemplatebase', 0, '0');
-- P70's merge data source: CSTE in M70, the single report (1) in M71.
delete from t_bcm_mergesetentity where fmodelid = 70001;
insert into t_bcm_mergesetentity (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgid, fmergedatasource) values
 (70651, 70001, 70120, 70130, 70140, 70101, 'CSTE'), (70652, 70001, 70120, 70130, 70141, 70101, '1');
-- P70's merge structure: in M70 A70 is merged by method 70671 and B70 not; in M71 A70 is not merged. The root's row in M71 stays.
delete from t_bcm_mergemethod where fid between 70671 and 70672;
insert into t_bcm_mergemethod (fid, fnumber) values (70671, 'm1'), (70672, 'm2');
delete from t_bcm_mergestructinfo where fmodelid = 70001;
insert into t_bcm_mergestructinfo (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgpnumber, forgnumber, fismerge, fmergemethodid) values
 (70661, 70001, 70120, 70130, 70140, 'P70', 'A70', '1', 70671), (70662, 70001, 70120, 70130, 70140, 'P70', 'B70', '0', 70672),
 (70663, 70001, 70120, 70130, 70141, 'P70', 'A70', '0', 70672), (70664, 70001, 70120, 70130, 70141, 'Entity', 'P70', '1', 70671);
