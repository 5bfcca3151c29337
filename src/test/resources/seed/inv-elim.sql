-- Seed for: InvElimGenerateService (after inv-cube.sql and inv-paper-template.sql). Elimination template IE1 (87801,
-- audited, process EJE, relation type 1, for S87) assigned to G87: K1 debit and K2 credit, each
-- V(K1 of the investee)*0.6 on intercompany ICNone. The orgs were added on 2025-01-01 (change type initNewlyAdded),
-- so they are effective in M03 of FY2026; the cube has the entity members of the EJE contributions.
delete from t_bcm_invelimtemplate where fid = 87801;
delete from t_bcm_invelimtemplate_scenarios where fid = 87801;
delete from t_bcm_invelimtemplate_invelimtplentry where fid = 87801;
delete from t_bcm_invelimtplassign where fmodelid = 87001;
delete from t_bcm_structofent_bizchangerds where fid between 87101 and 87103;
create table if not exists t_bcm_entitynamerecord (fentityid bigint primary key, fid bigint, fseq int, fname varchar, fsimplename varchar, fnameeffdate timestamp, fnameexpdate timestamp);
create table if not exists t_bcm_entitynamerecord_l (fpkid varchar(64) primary key, fentityid bigint, flocaleid varchar(16), fname varchar, fsimplename varchar);
delete from t_bcm_entitynamerecord_l where fentityid in (select fentityid from t_bcm_entitynamerecord where fid between 87101 and 87103);
delete from t_bcm_entitynamerecord where fid between 87101 and 87103;
delete from t_bcm_invchangetype where fmodelid = 87001;
delete from t_bcm_rptadjust where fmodelid = 87001;
delete from t_bcm_rptadjustdata where fmodelid = 87001;
insert into t_bcm_invelimtemplate (fid, fmodelid, fbillno, fbillstatus, fprocessid, fadjustment, frelationtypeid) values (87801, 87001, 'IE1', 'C', 87184, '1', 87651);
insert into t_bcm_invelimtemplate_scenarios (fentryid, fid, fscenariomebid, fscenarioscope, fisexcept) values (87804, 87801, 87120, '10', '0');
insert into t_bcm_invelimtemplate_invelimtplentry (fentryid, fid, fseq, faccountid, finternalcompanyid, fruleexpr, fruleexprsource) values
 (87802, 87801, 1, 87151, 87192, 'x', 'V("A.K1","BP.IRpt","E.$INVESTORG")*0.6'),
 (87805, 87801, 2, 87152, 87192, ' ', 'V("A.K1","BP.IRpt","E.$INVESTORG")*0.6');
insert into t_bcm_invelimtplassign (fid, fmodelid, fentityid, ftemplateid) values (87803, 87001, 87101, 87801);
insert into t_bcm_structofent_bizchangerds (fentryid, fid, fseq, fchangetype, fbizeffdate) values
 (87811, 87101, 1, 'initNewlyAdded', '2025-01-01'), (87812, 87102, 1, 'initNewlyAdded', '2025-01-01'), (87813, 87103, 1, 'initNewlyAdded', '2025-01-01');
insert into t_bcm_entitynamerecord (fentityid, fid, fseq, fname, fnameeffdate) values
 (87814, 87101, 1, 'G87', '2025-01-01'), (87815, 87102, 1, 'E87', '2025-01-01'), (87816, 87103, 1, 'H87', '2025-01-01');
insert into t_bcm_entitynamerecord_l (fpkid, fentityid, flocaleid, fname) select fentityid, fentityid, 'zh_CN', fname from t_bcm_entitynamerecord where fid between 87101 and 87103;
insert into t_bcm_invchangetype (fid, fmodelid, fnumber, fchange, fdseq, fisdefault, fenable) values (87817, 87001, 'initNewlyAdded', '1', 1, '1', '1');
insert into olap_member (cube, dim, member) values ('CK87', 'Entity', 'G87_E87'), ('CK87', 'Entity', 'G87_H87');
