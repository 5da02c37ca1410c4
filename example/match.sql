-- Matching example (jobs J4/J5), on top of base.sql: transaction details, business bills of each kind with their
-- bank journals, one voucher journal (found through t_ai_daptracker), a receive/pay rule. Ids below 1000000.

-- transaction details: credit = money received, debit = money paid; unconfirmed = the whole amount
insert into t_bei_transdetail (fid, fbillno, fbizdate, faccountbank, fcurrency, fcompany, fdetailid, funiqueseq,
  fdebitamount, fcreditamount, foppunit, fdescription, freceredtype, funconfirmamount) values
  (501, 'D0501', '2024-03-05', 101, 11, 1, 'B501', 'U501', 0, 1000, 'Tenant Ltd', 'rent March', '0', 1000),
  (502, 'D0502', '2024-03-05', 101, 11, 1, 'B502', 'U502', 800, 0, 'Supplier A', 'goods', '0', 800),
  (503, 'D0503', '2024-03-06', 101, 11, 1, 'B503', 'U503', 600, 0, 'Payroll', 'salaries', '0', 600),
  (504, 'D0504', '2024-03-06', 102, 11, 2, 'B504', 'U504', 2000, 0, 'Head office', 'transfer up', '0', 2000),
  (505, 'D0505', '2024-03-07', 101, 11, 1, 'B505', 'U505', 0, 700, 'Client B', 'settlement', '0', 700),
  (506, 'D0506', '2024-03-08', 103, 12, 1, 'B506', 'U506', 0, 1000, 'Bank', 'FX buy USD', '0', 1000),
  (507, 'D0507', '2024-03-08', 101, 11, 1, 'B507', 'U507', 7100, 0, 'Bank', 'FX sell CNY', '0', 7100),
  (508, 'D0508', '2024-03-08', 101, 11, 1, 'B508', 'U508', 20, 0, 'Bank', 'FX fee', '0', 20),
  -- for the harmless mistake: 509 already posted, 510 free
  (509, 'D0509', '2024-03-09', 101, 11, 1, 'B509', 'U509', 50, 0, 'Supplier C', 'goods', '3', 0),
  (510, 'D0510', '2024-03-09', 101, 11, 1, 'B510', 'U510', 40, 0, 'Supplier C', 'goods', '0', 40);
update t_bei_transdetail set freceredway = '1', fconfirmamount = 50 where fid = 509;

-- pay bills (201 audited, with an earlier bank check flag OLD1; 202 is matched as the variant cas_paybill_cash;
-- 203 for the harmless mistake) and a receive bill (saved, not audited)
insert into t_cas_paymentbill_e (fid, fbillno, fbillstatus, factpayamt, fbankcheckflag, fbankcheckflag_tag) values
  (201, 'PAY-201', 'C', 500, 'OLD1', 'OLD1'),
  (202, 'PAY-202', 'C', 300, ' ', ' '),
  (203, 'PAY-203', 'C', 90, ' ', ' ');
insert into t_cas_paybill_check (fentryid, fid, fseq, febankcheckflag) values (2011, 201, 1, 'OLD1');
insert into t_cas_receivingbill_e (fid, fbillno, fbillstatus, factrecamt) values (211, 'REC-211', 'A', 1000);

-- agent pay bill with two entries (600 + 900), transfer up bill with two entries (1200 + 800), transfer handle bill
insert into t_cas_agentpaybill_e (fid, fbillno, fbillstatus, ftotalamount) values (221, 'AGP-221', 'C', 1500);
insert into t_cas_agentpaybillentry_e (fentryid, fid, fseq, fe_amount) values (2211, 221, 1, 600), (2212, 221, 2, 900);
insert into t_fca_transupbill (fid, fbillno, fbillstatus, famount) values (231, 'TUP-231', 'C', 2000);
insert into t_fca_transupbill_entry (fentryid, fid, fseq, fe_amount) values (2311, 231, 1, 1200), (2312, 231, 2, 800);
insert into t_ifm_transhandle_e (fid, fbillno, fbillstatus, famount) values (241, 'TH-241', 'C', 700);

-- exchange bill: buy 1000 USD into 103, sell 7100 CNY from 101, fee 20 CNY from 101
insert into t_cas_exchangebill (fid, fbillno, fbillstatus, fbuyingaccount, fbuyingcurrency, fbuyamount,
  fsellingaccount, fsellingcurrency, fsellamount, fpaycommissionaccount, fcommissioncurrency, fcommissionamount) values
  (251, 'EX-251', 'C', 103, 12, 1000, 101, 11, 7100, 101, 11, 20);

-- bank journals (sourcebillid = bill id; debit = money in, credit = money out) and one voucher journal (voucher 901)
insert into t_cas_bankjournal (fid, fbillno, fsourcebillid, fsourcebilltype, faccountbank, fcurrency, fdebitamount,
  fcreditamount, fbankcheckflag, fbankcheckflag_tag) values
  (601, 'BJ-601', 201, 'cas_paybill', 101, 11, 0, 500, 'OLD1', 'OLD1'),
  (602, 'BJ-602', 202, 'cas_paybill', 101, 11, 0, 300, ' ', ' '),
  (603, 'BJ-603', 211, 'cas_recbill', 101, 11, 1000, 0, ' ', ' '),
  (604, 'BJ-604', 221, 'cas_agentpaybill', 101, 11, 0, 1500, ' ', ' '),
  (605, 'BJ-605', 231, 'fca_transupbill', 102, 11, 0, 2000, ' ', ' '),
  (606, 'BJ-606', 241, 'ifm_transhandlebill', 101, 11, 700, 0, ' ', ' '),
  (607, 'BJ-607', 251, 'cas_exchangebill', 103, 12, 1000, 0, ' ', ' '),
  (608, 'BJ-608', 251, 'cas_exchangebill', 101, 11, 0, 7100, ' ', ' '),
  (609, 'BJ-609', 251, 'cas_exchangebill', 101, 11, 0, 20, ' ', ' '),
  (610, 'BJ-610', 901, 'gl_voucher', 101, 11, 1000, 0, ' ', ' '),
  (611, 'BJ-611', 203, 'cas_paybill', 101, 11, 0, 90, ' ', ' ');
insert into t_cas_bankjournal_check (fentryid, fid, fseq, febankcheckflag) values (6011, 601, 1, 'OLD1');
insert into t_ai_daptracker (fid, fsourcebillid, fvoucherid, fbilltype) values (701, 211, 901, 'cas_recbill');

-- receive/pay rule (names the rent income details again when a match is cancelled)
insert into t_bei_recpayrule (fid, fname, fenable, fseq, fdirection, foppunit, fkeyword) values
  (801, 'Rent income', '1', 1, 'rec', ' ', 'rent');

-- pay bills' bank check rows get the detail's number and date
insert into t_bei_detailextfield (fid, fbilltype, fdetailfield, ftargetfield, fdatatype) values
  (811, 'cas_paybill', 'billno', 'edetailbillno', 'StringType'),
  (812, 'cas_paybill', 'bizdate', 'edetailbizdate', 'DateType');
