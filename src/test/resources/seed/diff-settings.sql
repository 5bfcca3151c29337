-- Model 93201 has the check parameter "max row replacement" on; model 93202 has no parameters.
create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,
    fparams clob, primary key (fmodelid, fnumber));
delete from epbs_paramsetting where fmodelid between 93000 and 95999;
insert into epbs_paramsetting values (93201, 'isCheckMaxLineReplace', '1');
