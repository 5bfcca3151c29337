-- After inv-changecase.sql: case CC87's scope is K1 and its siblings (K2 too), and its second line 27514 maps source K2
-- to target K3 as well, so E87's K1 and K2 both land on H87's K3.
delete from t_bcm_invchangecaseentry where fid = 27514;
delete from t_bcm_invchangecaseentry_issinglemapentry where fid = 27514;
update t_bcm_invchangecase_dimscope set fscope = 70 where fentryid = 87504;
insert into t_bcm_invchangecaseentry (fid, finvchangecaseid, fnumber, fcomputetype, fsort) values (27514, 87501, 'CC87-2', '1', 2);
insert into t_bcm_invchangecaseentry_issinglemapentry (fentryid, fid, fdimid, fdimnumber, fmembid, fmemnumber, fissrc) values
 (27515, 27514, 87015, 'Account', 87152, 'K2', '1'), (27516, 27514, 87015, 'Account', 27153, 'K3', '0');
