-- Base data for the example runs: two orgs, two currencies, three bank accounts (ids below the stand-in's 1000000).
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Head office'), (2, 'ORG2', 'Branch');
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan'), (12, 'USD', 'Dollar');
insert into t_bd_accountbanks (fid, fnumber, fname, fcompany, fcreateorg) values
  (101, '6222001', 'Head office basic', 1, 1),
  (102, '6222002', 'Branch basic', 2, 2),
  (103, '6222003', 'Head office USD', 1, 1);
