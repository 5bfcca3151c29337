-- After di-epdm.sql. The period of scheme 89100 maps by one "not in range" rule instead: pers outside 02..12 to M85.
delete from t_bcm_isgroupmap_isgrouptargmapentry where fid = 89406;
delete from t_bcm_isgroupmap where fid = 89406;
update t_bcm_isgroupmap_isgroupsrcmapentry set fsrcmembnumber = '02', fscope = 6 where fentryid = 89416;
update t_bcm_isgroupmap_isgroupsrcmapentry set fid = 89405, fseq = 2, fsrcmembnumber = '12', fscope = 6 where fentryid = 89417;
