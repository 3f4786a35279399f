-- The two tables, created on first connection (the database URL runs this script).
create table if not exists table1 (
  Id varchar(32) primary key,
  Status varchar(8),
  Pwd varchar(32),
  Account varchar(255),
  FirstName varchar(255),
  LastName varchar(255),
  Email varchar(255),
  NotifyUser varchar(8),
  NotifyStaff varchar(8)
);
create table if not exists table2 (
  Id varchar(32),
  Id1 varchar(32) primary key,
  Moment varchar(20),
  Msg clob,
  Author varchar(255)
);
