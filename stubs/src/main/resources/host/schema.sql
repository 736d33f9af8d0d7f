-- The host's own schema on the stand-in database, made again whenever the database is emptied (host.Database).
-- KSQL_USERCOLUMNS, the catalogue of user-table columns: one row per column, table and column names in lower case.
create view ksql_usercolumns as select lower(table_name) as ksql_col_tabname, lower(column_name) as ksql_col_name
    from information_schema.columns where table_schema = 'public';
