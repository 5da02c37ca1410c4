-- Data for the data check run (check), after base.sql: details changed within the last day, and one changed earlier.
-- receredtype '3' posted, '0' pending; receredway '1' hand match, '9' confirm posted, ' ' none.
insert into t_bei_transdetail (fid, fbillno, freceredtype, freceredway, fcreditamount, faccountbank, fcurrency, flastmodifytime) values
  (701, 'CHK-701', '3', ' ', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (702, 'CHK-702', '3', '1', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (703, 'CHK-703', '0', '1', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (704, 'CHK-704', '0', ' ', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (705, 'CHK-705', '3', '9', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (706, 'CHK-706', '3', '1', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (707, 'CHK-707', '0', ' ', 100, 101, 11, DATEADD('HOUR', -2, CURRENT_TIMESTAMP)),
  (708, 'CHK-708', '3', ' ', 100, 101, 11, DATEADD('DAY', -3, CURRENT_TIMESTAMP));
-- 701 posted with no way (has a bill entry), 702 posted by hand with no bill entry,
-- 703 pending with a way, 704 pending with a bill entry; 705-707 in order; 708 bad but changed 3 days ago
insert into t_bei_recedbillentry (fentryid, fid, fseq, ferecedbilltype, ferecedbillnumber, fdirection) values
  (7011, 701, 1, 'cas_recbill', 'RB-701', 'rec'),
  (7041, 704, 1, 'cas_recbill', 'RB-704', 'rec'),
  (7061, 706, 1, 'cas_recbill', 'RB-706', 'rec');
