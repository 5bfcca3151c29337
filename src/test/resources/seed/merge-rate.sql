-- Rates of model 60001's rate scheme RP60 (seed merge-model.sql first), USD -> CNY in FY60/M60:
-- its own for scenario S60, and one shared by all scenarios (scene 0).
delete from t_bcm_exchagerate where fid between 60401 and 60409;
insert into t_bcm_exchagerate (fid, fmodel, fscene, ffy, fperiod, fentity, fsourceid, ftargetid, fperiodend, faverage) values
 (60401, 60001, 60120, 60130, 60140, 60104, 60112, 60111, 7.1, 7.0),
 (60402, 60001, 0, 60130, 60140, 60104, 60112, 60111, 6.9, 6.8);
