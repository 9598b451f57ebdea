create database if not exists bigdata;
use bigdata;
create table if not exists t_hunan_province_work_history (
    did varchar(64) not null,
    jobArea double,
    jobDate varchar(10) not null,
    jobType int not null,
    insertTime datetime,
    unique key uk_job (did, jobDate, jobType)
);
create table if not exists t_hunan_province_work_history_error like t_hunan_province_work_history;
