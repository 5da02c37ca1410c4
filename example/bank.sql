-- Data for the bank jobs' example runs (after base.sql). Requests must be created today for the jobs to run.
insert into t_bei_queryrequest (fid, fstatus, fcreatetime) values
  (201, '0', CURRENT_TIMESTAMP),                        -- J1 balances of 101,102
  (202, '0', DATEADD('DAY', -1, CURRENT_TIMESTAMP)),    -- J1 created yesterday: discarded
  (203, '0', CURRENT_TIMESTAMP),                        -- J1 an account the bank does not hold
  (211, '0', CURRENT_TIMESTAMP),                        -- J2 download 101 CNY
  (212, '0', CURRENT_TIMESTAMP),                        -- J2 the same from stored details
  (213, '0', CURRENT_TIMESTAMP);                        -- J2 a currency the bank has nothing for
-- balances stored on earlier days (J6)
insert into t_bei_bankbalance (fid, faccountbank, fcurrency, fcompany, fbizdate, fenddate, famount, fvalidbalance) values
  (301, 101, 11, 1, '2024-06-01', '2024-06-03', 1000, 900),
  (302, 101, 11, 1, '2024-06-03', '9999-12-31', 1500, 1400),
  (303, 101, 12, 1, '2024-06-02', '9999-12-31', 200, 180),
  (304, 102, 11, 2, '2024-06-02', '9999-12-31', 5000, 4800);
-- an unposted detail the bank no longer reports (J2 deletes it)
insert into t_bei_transdetail (fid, fbillno, faccountbank, fcurrency, fcompany, fbizdate, fdetailid, funiqueseq, fcreditamount, freceredtype) values
  (401, 'TD-6222001-D0', 101, 11, 1, '2024-06-02', 'D0', 'S0', 99, '0');
