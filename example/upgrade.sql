-- Data for the upgrade runs (upgrade <class>), after base.sql. Ids below 1000000.

-- UpdateParamUpService: system parameters of the bank interface app (fdata mentions bei_parameter)
insert into t_bas_sysparameter (fid, fparamid, fdata) values
  (201, 'P201', '{"formid":"bei_parameter","bei006":true}'),
  (202, 'P202', '{"formid":"bei_parameter","bei014":",TF,","bei006":false}'),
  (203, 'P203', '{"formid":"bei_parameter","bei001":true}'),
  (204, 'P204', '{"formid":"cas_parameter","bei006":true}');

-- UpdateBalanceEndDateService: balances of accounts 101 (CNY and USD) and 102 (CNY), no end dates yet
insert into t_bei_bankbalance (fid, faccountbank, fcurrency, fcompany, fbizdate, famount) values
  (801, 101, 11, 1, '2024-03-01 00:00:00', 1000),
  (802, 101, 11, 1, '2024-03-05 00:00:00', 1200),
  (803, 101, 11, 1, '2024-03-09 00:00:00', 900),
  (804, 101, 12, 1, '2024-03-02 00:00:00', 50),
  (805, 101, 12, 1, '2024-03-06 00:00:00', 70),
  (806, 102, 11, 2, '2024-03-01 00:00:00', 300),
  (807, 102, 11, 2, '2024-03-04 00:00:00', 350),
  (808, 102, 11, 2, null, 10);

-- TransdetailRecedbillEntryUpService: posted details whose bill entries have no direction yet
insert into t_bei_transdetail (fid, fbillno, fdetailid, freceredtype, freceredway, fdebitamount, fcreditamount,
    frecedbilltype, frecedbillnumber, faccountbank, fcurrency) values
  (301, 'TD-301', 'D-301', '3', '1', 100, 0, 'cas_paybill', 'PB-301', 101, 11),
  (302, 'TD-302', 'D-302', '3', '1', 0, 200, 'cas_recbill', 'RB-302', 101, 11),
  (303, 'TD-303', 'D-303', '0', ' ', 0, 300, 'cas_recbill', 'RB-303', 101, 11),
  (304, 'TD-304', 'D-304', '3', '1', 0, 400, 'cas_recbill', 'RB-304', 101, 11);
insert into t_bei_recedbillentry (fentryid, fid, fseq, ferecedbilltype, ferecedbillnumber, fdirection) values
  (3011, 301, 1, 'cas_paybill', 'PB-301', ' '),
  (3021, 302, 1, 'cas_paybill', 'PB-302', ' '),
  (3022, 302, 2, 'cas_recbill', 'RB-302', ' '),
  (3031, 303, 1, 'cas_recbill', 'RB-303', ' '),
  (3041, 304, 1, 'cas_recbill', 'RB-304', 'rec');

-- InitService: a posted detail with bill entries but no bill number / type on its header, and one that has them
insert into t_bei_transdetail (fid, fbillno, fdetailid, freceredtype, freceredway, fcreditamount,
    frecedbilltype, frecedbillnumber, faccountbank, fcurrency) values
  (311, 'TD-311', 'D-311', '3', '1', 500, ' ', ' ', 101, 11),
  (312, 'TD-312', 'D-312', '3', '1', 600, 'cas_recbill', 'RB-312', 101, 11);
insert into t_bei_recedbillentry (fentryid, fid, fseq, ferecedbilltype, ferecedbillnumber, fdirection) values
  (3111, 311, 1, 'cas_recbill', 'RB-311A', 'rec'),
  (3112, 311, 2, 'cas_recbill', 'RB-311B', 'rec'),
  (3121, 312, 1, 'cas_recbill', 'RB-312', 'rec');

-- UpdateHistoryService: a detail with a receipt not flagged and no bill number, and one already in order
insert into t_bei_transdetail (fid, fbillno, fdetailid, freceiptno, fismatchereceipt, fcreditamount, faccountbank, fcurrency) values
  (321, ' ', 'D-321', 'R-321', '0', 700, 101, 11),
  (322, 'TD-322', 'D-322', 'R-322', '1', 800, 101, 11);

-- UpdateStatusUpService: bank pay bills whose bank status is final but the bill status lags, and ones that don't
insert into t_bei_bankpaybill (fid, fbillno, fbankstatus, fbillstatus) values
  (401, 'BP-401', 'success', 'sending'),
  (402, 'BP-402', 'fail', 'sending'),
  (403, 'BP-403', 'processing', 'sending'),
  (404, 'BP-404', 'success', 'paid');

-- HufuService: bank connector configs without a connector code, and one with it
insert into t_bei_hufuconfig (fid, fnumber, fbanktype, fconnectorcode) values
  (501, 'HF-501', ' icbc ', ' '),
  (502, 'HF-502', 'boc', 'BOC-SH'),
  (503, 'HF-503', ' ', ' ');

-- ServiceConfigService: a service config without a name, and one with it
insert into t_bei_serviceconfig (fid, fnumber, fname) values
  (601, 'SC-601', ' '),
  (602, 'SC-602', 'Balance query');
