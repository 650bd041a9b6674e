create table parent (id bigint auto_increment primary key, name varchar(64));
create table child (id bigint auto_increment primary key, parent_id bigint, name varchar(64));
create table profile (id bigint auto_increment primary key, parent_id bigint, note varchar(255));
create table tag (id bigint auto_increment primary key, name varchar(64));
