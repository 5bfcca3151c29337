-- Filter-dimension (type 1) choices of template BS76 (76241) on Account: org A76 chose C76; all orgs (org 0) default to X76.
delete from t_bcm_pageselect where ftemplateid = 76241;
insert into t_bcm_pageselect (fid, ftemplateid, forgid, fdimensionid, fmember, ftype) values
 (76261, 76241, 76102, 76015, 76152, '1'),
 (76262, 76241, 0, 76015, 76151, '1');
