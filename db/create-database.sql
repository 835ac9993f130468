-- The log database and user that db.url in test1.properties names; the stand-in services create table logentry.
CREATE DATABASE IF NOT EXISTS minlog;
CREATE USER IF NOT EXISTS 'minlog'@'%' IDENTIFIED BY 'minlog';
GRANT ALL ON minlog.* TO 'minlog'@'%';
