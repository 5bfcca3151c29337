-- the AI module's prompt table, which the prompt upgrade steps only write into when it exists
create table t_gai_prompt (fid bigint primary key, fnumber varchar(100));
insert into t_gai_prompt values (1, 'P1');
