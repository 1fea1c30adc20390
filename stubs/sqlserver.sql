-- Stand-in for the production SQL Server, which can't be had here: the setup of an HSQLDB database on this machine
-- (the settings point SqlServerTableConnectionManager at it). It holds the two catalog tables that the manager's
-- query reads, as views over HSQLDB's own catalog, and the schema SDO of the original tables.
CREATE SCHEMA SYS;
CREATE SCHEMA SDO;
CREATE VIEW SYS.SCHEMAS AS SELECT SCHEMA_NAME schema_id, LOWER(SCHEMA_NAME) name FROM INFORMATION_SCHEMA.SCHEMATA;
CREATE VIEW SYS.TABLES AS SELECT TABLE_NAME name, TABLE_SCHEMA schema_id,
	CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'U' ELSE 'V' END type FROM INFORMATION_SCHEMA.TABLES
