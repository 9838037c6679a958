-- Stand-in for the clinical tables of the host database: one table for each clinical table that
-- errorq-cleanup.xml names, with the columns the duplicate check of ClinicalMessageHandler reads.
-- The real tables belong to the clinical data repository and hold much more.
create schema LAB authorization DBA;
create schema PHARM authorization DBA;
create schema VITALS authorization DBA;

create table LAB.LAB_TEST_PRM (
    recordidentifier_identity    varchar2(100),
    recordidentifier_namespaceid varchar2(100),
    recordidentifier_universalid varchar2(100),
    recordidentifier_universtyp  varchar2(100),
    record_update_tm             varchar2(50)
);

create table PHARM.PHARMACY_ORDER (
    recordidentifier_identity    varchar2(100),
    recordidentifier_namespaceid varchar2(100),
    recordidentifier_universalid varchar2(100),
    recordidentifier_universtyp  varchar2(100),
    record_update_tm             varchar2(50)
);

create table VITALS.VITAL_SIGNS (
    recordidentifier_identity    varchar2(100),
    recordidentifier_namespaceid varchar2(100),
    recordidentifier_universalid varchar2(100),
    recordidentifier_universtyp  varchar2(100),
    record_update_tm             varchar2(50)
);
