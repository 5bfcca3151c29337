-- Seed for: InvElimGenerateService (after inv-elim.sql): a second relation of H87 in E87 under G87 (relaseq 2), its
-- confirmed scale 0.5 apart from its equity scale 0.6.
insert into t_bcm_invrelation (fid, fmodelid, fscenarioid, ffyid, fperiodid, forgunitid, fshareholderid, finvesteecompanyid, finvrelatype, fisdelete, fseq, fequvscale, fconfirmscale) values
 (22201, 87001, 87120, 87130, 87140, 87101, 87193, 87102, '1', '0', 2, 0.6, 0.5);
