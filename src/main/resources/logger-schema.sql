-- The LOGGER schema of the error queue cleanup: the per-message process log, the run log, the
-- backup table of out-of-date messages and the sequences of the two logs (a log id of 0 means no row).
-- On Oracle, LOGGER is a user of its own and the first statement is left out.
create schema LOGGER authorization DBA;

create table LOGGER.cds_errorq_process_log (
    errorq_process_log_id       number(19) not null primary key,
    message_type                varchar2(500),
    message_style               varchar2(200),
    first_process_date          date,
    last_process_date           date,
    num_times_processed         number(10) default 0 not null,
    success                     char(1),
    decoded                     char(1),
    duplicate                   char(1),
    queued_for_reprocess        char(1),
    exception_type              varchar2(255),
    eq_process_exception_detail varchar2(4000),
    cds_exception_detail        varchar2(4000),
    facility_id                 varchar2(50),
    facility_name               varchar2(255),
    domain_name                 varchar2(1000),
    request_id                  varchar2(100),
    sending_app                 varchar2(100),
    message_date_time           varchar2(50),
    constraint uk_errorq_process_log unique (request_id, sending_app, message_date_time)
);

create table LOGGER.cds_eq_process_run_log (
    eq_process_run_log_id number(19) not null primary key,
    config_file           varchar2(1000),
    start_date            date,
    finish_date           date,
    processed_count       number(19)
);

create table LOGGER.cds_errorq_message_backup (
    request_id        varchar2(100),
    hl7_clob          clob,
    message_date_time varchar2(50),
    message_status    varchar2(10),
    message_type      varchar2(100),
    backup_date       date
);

create sequence seq_errorq_process_log_id start with 1 increment by 1;
create sequence seq_eq_process_run_log_id start with 1 increment by 1;
