-- Release dates that DatabaseStaleChecker reads through Resolver: one Maintenance row a jar,
-- named group:artifact:version, with its release date as yyyy-MM-dd.
CREATE TABLE IF NOT EXISTS maintenance (
    jar_name VARCHAR(512) PRIMARY KEY,
    release_date VARCHAR(10) NOT NULL
);

-- What DependencyResolver reads through DependencyMapper, keyed by the MD5 of
-- group:artifact:version: the class list, the parents and the related entries (context), as JSON.
CREATE TABLE IF NOT EXISTS dependency_cache (
    p_key VARCHAR(32) PRIMARY KEY,
    dependencies CLOB,
    parent CLOB,
    context CLOB
);
