-- Import template "member template" (IMPT) of the form bcm_userdefinedmembertree
delete from t_bos_entityobject where fid = 76701;
delete from t_bos_importtemplate where fid = 76702;
insert into t_bos_entityobject (fid, fnumber, fname) values (76701, 'bcm_userdefinedmembertree', 'user-defined members');
insert into t_bos_importtemplate (fid, fnumber, fname, fbizobjectid, ftemplatetype) values (76702, 'UDT76', 'member template', 76701, 'IMPT');
