-- Model 36001 (MM36): Entity > E36A "Alpha 36", E36B "Beta 36"; Account > A36C "Cash", A36R "Receivables"; Period > M36A.
insert into t_bcm_model (fid, fnumber, fshownumber, fname, freporttype) values (36001, 'MM36', 'MM36', 'member mapping model', '1');
insert into t_bcm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, fdseq) values
 (36010, 36001, 'Entity', 'Entity', 'E', 'bcm_entitymembertree', 1), (36014, 36001, 'Period', 'Period', 'P', 'bcm_periodmembertree', 5),
 (36015, 36001, 'Account', 'Account', 'A', 'bcm_accountmembertree', 6);
insert into t_bcm_structofent (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype, fcurrencyid) values
 (36020, 36001, 36010, 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '1', 0),
 (36021, 36001, 36010, 'E36A', 'Alpha 36', 36020, 'Entity!E36A', 2, 1, '1', '1', 0),
 (36022, 36001, 36010, 'E36B', 'Beta 36', 36020, 'Entity!E36B', 2, 2, '1', '1', 0);
insert into t_bcm_structofaccount (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (36070, 36001, 36015, 'Account', 'Account', 0, 'Account', 1, 1, '0', '1'),
 (36071, 36001, 36015, 'A36C', 'Cash', 36070, 'Account!A36C', 2, 1, '1', '1'),
 (36072, 36001, 36015, 'A36R', 'Receivables', 36070, 'Account!A36R', 2, 2, '1', '1');
insert into t_bcm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq, fisleaf, fstoragetype) values
 (36060, 36001, 36014, 'Period', 'Period', 0, 'Period', 1, 1, '0', '1'), (36061, 36001, 36014, 'M36A', 'January', 36060, 'Period!M36A', 2, 1, '1', '1');
-- Public mapping BDM36, entry 36311 ORGMAP36 (orgs, bos_org "组织" -> Entity), which holds E36A <- ORG-1 at dseq 3.
insert into t_bos_entityobject (fid, fnumber, fname) values (36402, 'bos_org', '组织');
insert into t_bos_org (fid, fnumber, fname) values (36421, 'ORG-1', 'Org 1'), (36422, 'ORG-2', 'Org 2');
insert into t_bcm_bdmapping (fid, fmodelid, fnumber, fstatus) values (36300, 36001, 'BDM36', '1');
insert into t_bcm_bdmapping_entryentity (fentryid, fid, fseq, fconfigid, fdimensionid, fcusname) values (36311, 36300, 1, 36402, 36010, 'ORGMAP36');
insert into t_bcm_issinglemap (fid, fpubmappingid, fscope, fdseq, fsrcmembnumber, ftargmembid, ftargmembnumber) values (36500, 36311, 1, 3, 'ORG-1', 36021, 'E36A');
insert into t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) values (36510, 36500, 0, 36402, 'ORG-1');
-- Dimension mappings of the fetch formulas: 36100 ACC36 (Account), 36102 PER36 (Period).
insert into t_bd_asstacttype (fid, fnumber, fname) values (36901, 'ACCT36', 'ledger account');
insert into t_bcm_dimensionmapnew (fid, fmodelid, fisfloat, fisenable, fdimensionid, fdimensionmapid, fmarkcode, frefid, fformula) values
 (36100, 36001, '1', '1', 36015, 36901, 'ACC36', 36901, 'acct'), (36102, 36001, '1', '1', 36014, 36901, 'PER36', 36901, 'acct');
-- Member combinations of template catalog 36700: row 1 A36C and E36A, row 2 A36R, each the member itself (scope 10).
insert into t_bcm_membcombine (fid) values (36700);
insert into t_bcm_membcombine_entryentity (fentryid, fid, fseq) values (36710, 36700, 1), (36711, 36700, 2);
insert into t_bcm_membcombine_entryentity_subentryentity (fentryid, fid, fseq, fdimensionid, fclasstype, fmemberid, fscope) values
 (36720, 36710, 1, 36015, 'bcm_accountmembertree', 36071, 10), (36721, 36710, 2, 36010, 'bcm_entitymembertree', 36021, 10),
 (36722, 36711, 1, 36015, 'bcm_accountmembertree', 36072, 10);
