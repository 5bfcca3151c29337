-- Model TT38 (38731): templates TA 38741, TB 38742, TC 38743; work template scheme W38 (38761) with the templates TA, TC
-- and 38749, which has no template row.
insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (38731, 'TT38', 'TT38', 'template model 38');
insert into t_bcm_template (fid, fmodelid, fnumber, fname) values (38741, 38731, 'TA', 'template A'), (38742, 38731, 'TB', 'template B'), (38743, 38731, 'TC', 'template C');
insert into t_bcm_report_worktempscheme (fid, fmodelid, fscope, fstatus, fpermclassid, fcreatorid) values (38761, 38731, '1', '1', 0, 1);
insert into t_bcm_report_worktempscheme_template (fentryid, fid, fseq, fbasedataid) values (387611, 38761, 1, 38741), (387612, 38761, 2, 38743), (387613, 38761, 3, 38749);
