-- Seed for: upgrade kd.fi.bcm.business.upgrade.BizRuleDistributionUpgradeService
-- Rule 40621 (report only) runs on IRpt at open and save of template 40651; the save allocation
-- exists already. Rule 40622 (equity only) runs on ADJ for investment paper template 40661 with no
-- flag. Rule 40621 on ADJ and rule 40623 (only on ADJ) don't qualify.
delete from t_bcm_model where fid = 40601;
delete from t_bcm_processmembertree where fid between 40611 and 40612;
delete from t_bcm_bizruleentity where fid between 40621 and 40623;
delete from t_bcm_bizrulealloprocess where fid between 40631 and 40634;
delete from t_bcm_brallocateentity where fid between 40641 and 40643;
delete from t_bcm_papertemplate where fid = 40661;
delete from t_bcm_templatecatalog where fid = 40662;
delete from t_bcm_bizruleallocation where fmodelid = 40601;
delete from t_bcm_bizrulessort where fentryid = 40681;
insert into t_bcm_model (fid, fnumber, freporttype) values (40601, 'BRD', '1');
insert into t_bcm_processmembertree (fid, fmodelid, fnumber) values (40611, 40601, 'IRpt');
insert into t_bcm_processmembertree (fid, fmodelid, fnumber) values (40612, 40601, 'ADJ');
insert into t_bcm_bizruleentity (fid, fmodelid, fexecutetype) values (40621, 40601, '1');
insert into t_bcm_bizruleentity (fid, fmodelid, fexecutetype) values (40622, 40601, '3');
insert into t_bcm_bizruleentity (fid, fmodelid, fexecutetype) values (40623, 40601, '1');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fmemberid, fexecsort) values (40631, 40601, 40621, 40611, 2);
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fmemberid, fexecsort) values (40632, 40601, 40621, 40612, 3);
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fmemberid, fexecsort) values (40633, 40601, 40622, 40612, 1);
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fbizruleid, fmemberid, fexecsort) values (40634, 40601, 40623, 40612, 4);
insert into t_bcm_templatecatalog (fid, fmodelid, flongnumber) values (40662, 40601, 'root.InvElim.A');
insert into t_bcm_papertemplate (fid, fmodelid, ftemplatecatalogid) values (40661, 40601, 40662);
insert into t_bcm_brallocateentity (fid, fmodelid, ftemplateid, fbizruleid, fexecwhenopen, fexecwhensave, fcreatorid)
    values (40641, 40601, 40651, 40621, '1', '1', 7);
insert into t_bcm_brallocateentity (fid, fmodelid, fpapertemplateid, fbizruleid, fexecwhenopen, fexecwhensave, fcreatorid)
    values (40642, 40601, 40661, 40622, '0', '0', 8);
insert into t_bcm_brallocateentity (fid, fmodelid, ftemplateid, fbizruleid, fexecwhenopen, fexecwhensave)
    values (40643, 40601, 40651, 40623, '1', '0');
insert into t_bcm_bizruleallocation (fid, fmodelid, fobjecttype, fobjectid, fprocessid, fexectype)
    values (40671, 40601, 'bcm_templateentity', 40651, 40611, '4');
insert into t_bcm_bizrulessort (fentryid, fid, fseq, fbizruleid) values (40681, 40671, 2, 40621);
