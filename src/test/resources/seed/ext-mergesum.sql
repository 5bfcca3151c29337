-- On misc-model.sql: EG76 takes part in merging, EM76 takes AMT and NOTE; three rows of the merge org P76: AMT 40 and 2.5 with NOTE K, 7 with L.
update t_bcm_structofextend set fisparticipmerge = '1' where fmodelid = 76001;
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence) values (25011, 76410, 76401, 1), (25012, 76410, 76402, 2);
insert into t_bcm_extenddata (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fprocess, faudittrail, fentity, fnumext1, ftextext1) values
 (25001, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'P76', 'IRpt', 'EntityInput', 'P76', 40, 'K'),
 (25002, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'P76', 'IRpt', 'EntityInput', 'P76', 2.5, 'K'),
 (25003, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'P76', 'IRpt', 'EntityInput', 'P76', 7, 'L');
