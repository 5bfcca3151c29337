-- On misc-model.sql: extended model EM76 takes AMT and NOTE and the dimensions of the cube; two rows of A76.
delete from t_bcm_extmodelfield where fextmodelidid = 76410;
delete from t_bcm_extmodeldim where fextmodelidid = 76410;
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (76911, 76410, 76401, 1), (76912, 76410, 76402, 2);
insert into t_bcm_extmodeldim (fid, fextmodelidid, fdimensionid, fsequence) values (76921, 76410, 76010, 1), (76922, 76410, 76012, 2),
 (76923, 76410, 76013, 3), (76924, 76410, 76014, 4), (76925, 76410, 76011, 5), (76926, 76410, 76016, 6), (76927, 76410, 76017, 7);
insert into t_bcm_extenddata (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fprocess, faudittrail, fentity, fnumext1, ftextext1) values
 (76901, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'A76', 'IRpt', 'EntityInput', 'A76', 12.5, 'first'),
 (76902, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'A76', 'IRpt', 'EntityInput', 'A76', 7, 'second');
