-- Reports of model 70001 (seed calc-model.sql first) in S70/FY70/M70 (CNY) on template T70:
-- R1 of A70 and R2 of B70 completed by user 2, R3 of P70 still weaving.
delete from t_bcm_template where fid = 70301;
delete from t_bcm_reportentity where fmodelid = 70001;
insert into t_bcm_template (fid, fmodelid, fnumber, fname) values (70301, 70001, 'T70', 'balance sheet');
insert into t_bcm_reportentity (fid, fmodelid, ftemplateid, fentityid, fsceneid, ffyearid, fperiodid, fcurrencyid, freportstatus, freporttype, fsendbacktimes, fcompleterid, fcompletetime) values
 (70311, 70001, 70301, 70102, 70120, 70130, 70140, 70111, 'C', '1', 0, 2, TIMESTAMP '2026-01-31 10:00:00'),
 (70312, 70001, 70301, 70103, 70120, 70130, 70140, 70111, 'C', '1', 0, 2, TIMESTAMP '2026-01-31 11:00:00'),
 (70313, 70001, 70301, 70101, 70120, 70130, 70140, 70111, 'B', '1', 0, null, null);
