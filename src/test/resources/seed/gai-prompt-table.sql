-- the AI module's prompt table, which the prompt upgrade steps only write into when it exists
create table if not exists t_gai_prompt (fid bigint primary key, fnumber varchar(100));
delete from t_gai_prompt where fid = 1;
insert into t_gai_prompt (fid, fnumber) values (1, 'P1');
