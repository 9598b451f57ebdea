-- Tables of the HBase stand-in (HbaseTool): one per HBase table, a rowKey and a column per qualifier.
create database if not exists hbase;
use hbase;
create table if not exists `farm_work#work` (
    rowKey varchar(128) primary key,
    `4025` varchar(32), `4026` varchar(32), `4027` varchar(32),
    `4035` varchar(32), `4036` varchar(14), `4037` varchar(14), `4426` varchar(32),
    jobTime varchar(32), jobArea varchar(32), hunanMsg text
);
create table if not exists `farm_can#can` (
    rowKey varchar(128) primary key,
    `2601` varchar(8), `2602` varchar(32), `2603` varchar(32)
);
