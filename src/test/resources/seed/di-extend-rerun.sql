-- After di-extend.sql and a run of it: the import rows of execution 85936 change to one row each of A1, A11, 9999,
-- none of them alike, and none of 5000.
delete from t_di_85930_1 where fidnew in (85938, 85948);
