-- On misc-model.sql: EM76 takes AMT and NOTE, NOTE checked for uniqueness; two rows of A76: 76601 (5, first) and 76602 (6, second).
insert into t_bcm_extmodelfield (fid, fextmodelidid, fextfieldid, fsequence, fisnecessary, funiquecheck) values
 (76421, 76410, 76401, 1, '0', '0'), (76422, 76410, 76402, 2, '0', '1');
insert into t_bcm_extenddata (fid, fmodelnumber, fdatamodel, fextendsgroup, fscene, fyear, fperiod, fcurrency, forg, fprocess, faudittrail, fentity, fnumext1, ftextext1) values
 (76601, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'A76', 'IRpt', 'EntityInput', 'A76', 5, 'first'),
 (76602, 'MI76', 'EM76', 'EG76', 'S76', 'FY76', 'M76', 'CNY', 'A76', 'IRpt', 'EntityInput', 'A76', 6, 'second');
