-- Seed for: MemberPermSpreadLogic#getDistributeMemberPerm on an extension structure (bcm_structofextend),
-- user 7 gets group G1 read-only (permission 2) over all its details (range 90): F1 and F2, not G1 itself.
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fparentid, flongnumber) values (501, 9, 'G1', 0, 'G1');
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fparentid, flongnumber) values (502, 9, 'F1', 501, 'G1!F1');
insert into t_bcm_structofextend (fid, fmodelid, fnumber, fparentid, flongnumber) values (503, 9, 'F2', 501, 'G1!F2');
insert into t_bcm_memberperm (fid, fmodelid, fdimensionid, fmembertype, fmemberid, frange, fpermission, fiscustomprop, fusers, fusertype)
  values (601, 9, 77, 'bcm_structofextend', 501, 90, 2, '0', 7, 'bos_user');
