-- After adjust-currency.sql: adjustment 52205, a second temp-saved SV-1 of D52 in M01, with the entries of 52203.
delete from t_bcm_rptadjust where fid = 52205;
delete from t_bcm_rptadjustdata where fadjustid = 52205;
insert into t_bcm_rptadjust (fid, fmodelid, fnumber, fname, fscenarioid, fyearid, fperiodid, fentity, fbelongorg, fstatus, fentrysource, fsourcetype,
    fsubmitterid, freviewerid, flinkagelinksourceid, fjournaltype, fbalancetype, fcvtbeforecurrencyid, fmultiplecurrency, fprocess)
  select 52205, fmodelid, fnumber, 'same number', fscenarioid, fyearid, fperiodid, fentity, fbelongorg, fstatus, fentrysource, fsourcetype,
    fsubmitterid, freviewerid, flinkagelinksourceid, fjournaltype, fbalancetype, fcvtbeforecurrencyid, fmultiplecurrency, fprocess
  from t_bcm_rptadjust where fid = 52203;
insert into t_bcm_rptadjustdata (fid, fadjustid, fmodelid, fscenarioid, fyearid, fperiodid, fprocessid, forgid, faccountid, fchangetypeid,
    fcurrencyid, faudittrailid, fcvtbeforedebit, fcvtbeforecredit, fcvtbeforesummoney, frate, fdebit, fcredit, fsummoney, fgroupnum, fdseq,
    fshowseq, fentryrowtype, fisdefaultcurrency, folaporg)
  select fid + 20, 52205, fmodelid, fscenarioid, fyearid, fperiodid, fprocessid, forgid, faccountid, fchangetypeid,
    fcurrencyid, faudittrailid, fcvtbeforedebit, fcvtbeforecredit, fcvtbeforesummoney, frate, fdebit, fcredit, fsummoney, fgroupnum, fdseq,
    fshowseq, fentryrowtype, fisdefaultcurrency, folaporg
  from t_bcm_rptadjustdata where fadjustid = 52203;
