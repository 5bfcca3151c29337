-- Ratio snapshot rows of model 36001 (S/FY/M06 ids only): 36301 with an elimination template (36691) and a paper entry
-- set (36692), 36302 with template 36693; each has a row in the old template table as well.
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, fequvscale, fconfirmscale, fminconfirmscale, fseq, finvrelatype, fsharecaseid, fisusedinvrule, fisconfirmed, fisdelete) values
 (36301, 36001, 36120, 36130, 36141, 36101, 36191, 36103, 70, 70, 30, 1, '1', 36050, '0', '1', '0'),
 (36302, 36001, 36120, 36130, 36141, 36101, 36192, 36104, 20, 20, 80, 2, '1', 36050, '0', '1', '0');
insert into t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept) values
 (36301, 36311, 0, 'bcm_invelimtemplatebase', 36691, '0'), (36301, 36312, 1, 'bcm_invsheetttplentrys', 36692, '1'),
 (36302, 36313, 0, 'bcm_invelimtemplatebase', 36693, '0');
insert into t_bcm_invrelation_temp (fid) values (36301), (36302);
