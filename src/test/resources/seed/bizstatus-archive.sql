-- Model 76001 (misc-model.sql): A76's S76/FY76/M76 archived, its own-currency flow not submitted.
delete from t_bcm_mergecontrol where fmodelid = 76001;
insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fflowstatus, farchivestatus) values
 (76951, 76001, 76120, 76130, 76140, 'A76', 'CNY', 'A', 'C');
