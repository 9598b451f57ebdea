create database if not exists farm;
use farm;
create table if not exists farm_work (
    id bigint auto_increment primary key,
    did varchar(64) not null,
    jobType varchar(32),
    jobEquipment varchar(32),
    jobWidth double,
    jobArea double,
    jobTime bigint,
    jobMileage double,
    jobStartTime datetime,
    jobEndTime datetime,
    insertTime datetime default current_timestamp
);
create table if not exists farm_business_info (
    did varchar(64) not null,
    group_name varchar(128) not null
);
