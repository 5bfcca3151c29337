-- Templates of model 70001 (calc-model.sql), saved by dimension, view point process IRpt:
-- 96301 stores V("A.R1")*2 in account R2; 96302 also fills account R9, which the cube lacks; 96303 is 96301 with an
-- exchange-rate formula beside it.
delete from t_bcm_template where fid between 96301 and 96303;
delete from t_bcm_template_viewpointmembentry where fid between 96301 and 96303;
delete from t_bcm_datacollectlog where ftemplateid between 96301 and 96303;
delete from t_bcm_datacollect where ftemplateid between 96301 and 96303;
insert into t_bcm_template (fid, fmodelid, fnumber, fname, fstatus, fissavebydim, frptdata) values
 (96301, 70001, 'T961', 'collect', '1', '1', '{"sheets":[{"name":"S1","cells":[
 {"r":1,"c":1,"f":"V(\"A.R1\")*2","id":1,"md":true,"members":[{"number":"R2","dimension":{"number":"Account"}}]}]}]}'),
 (96302, 70001, 'T962', 'collect', '1', '1', '{"sheets":[{"name":"S1","cells":[
 {"r":1,"c":1,"f":"V(\"A.R1\")+1","id":1,"md":true,"members":[{"number":"R2","dimension":{"number":"Account"}}]},
 {"r":2,"c":1,"f":"V(\"A.R1\")","id":2,"md":true,"members":[{"number":"R9","dimension":{"number":"Account"}}]}]}]}'),
 (96303, 70001, 'T963', 'collect', '1', '1', '{"sheets":[{"name":"S1","cells":[
 {"r":1,"c":1,"f":"V(\"A.R1\")*2","id":1,"md":true,"members":[{"number":"R2","dimension":{"number":"Account"}}]},
 {"r":2,"c":1,"f":"EXCRATE(\"FY.CurrentYear\")","id":2}]}]}');
insert into t_bcm_template_viewpointmembentry (fentryid, fseq, fid, fviewdimensionid, fviewmembid) values
 (96311, 1, 96301, 70017, 70181), (96312, 1, 96302, 70017, 70181), (96313, 1, 96303, 70017, 70181);
