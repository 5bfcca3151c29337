-- After xextend-collect.sql: a like mapping of the account, %3*0% (a 3, later a 0, anywhere) -> R2, and a source row of
-- ORG91 in 2026/01/RMB on account X300Y, which only that mapping matches.
insert into t_bcm_issinglemap (fid, fschemeid, fdimmapid, fscope, fsrcmembnumber, ftargmembid, ftargmembnumber) values
 (91247, 91201, 91225, 3, '%3*0%', 91152, 'R2');
insert into t_bcm_issinglemap_issinglemapentry (fentryid, fid, fseq, fsrcdim, fsrcmemnumber) values (91277, 91247, 1, 91255, '%3*0%');
insert into t_xe91src values (91605, 'ORG91', '2026', '01', 'RMB', 'X300Y', 7);
