-- On ext-colsum.sql: rule BR76 of process IRpt sums AMT of EM76 on a scope whose AMT bound "abc" is no number.
delete from t_bcm_bizruleentity where fid = 76931;
delete from t_bcm_bizrulealloprocess where fid = 76932;
insert into t_bcm_bizruleentity (fid, fmodelid, fnumber, fcontent, fexecutetype, fdeletestatus, fstatus) values
 (76931, 76001, 'BR76', 'var F = Packages.kd.fi.bcm.computing.XDMDimensionFilterItem; var s = new Packages.kd.fi.bcm.computing.XDMScopeInfo(java.util.Arrays.asList(new F("AuditTrail", "in", java.util.Arrays.asList("EntityInput")), new F("AMT", "<", java.util.Arrays.asList("abc")))); getColSum("AMT", "EM76", s);', '0', '0', '1');
insert into t_bcm_bizrulealloprocess (fid, fmodelid, fmemberid, fbizruleid, fexecsort) values (76932, 76001, 76161, 76931, 1);
