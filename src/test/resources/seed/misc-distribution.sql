-- Report templates BS76 and IS76 of model 76001: BS76 goes to P76 and all below it; IS76 too, except B76.
delete from t_bcm_template where fid in (76241, 76242);
delete from t_bcm_distributionentity where fmodelid = 76001;
insert into t_bcm_template (fid, fmodelid, fnumber, fname, fstatus) values (76241, 76001, 'BS76', 'BS', '1'), (76242, 76001, 'IS76', 'IS', '1');
insert into t_bcm_distributionentity (fid, fmodelid, ftemplateid, fentityid, fmemrangdecombo, feffectway) values
 (76251, 76001, 76241, 76101, 50, 1), (76252, 76001, 76242, 76101, 50, 1), (76253, 76001, 76242, 76103, 10, 2);
