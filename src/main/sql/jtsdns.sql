-- The table that JTSDNS reads: one row per host name or wildcard (such as *.example.com).
CREATE TABLE IF NOT EXISTS jtsdns (
	hostname VARCHAR(255) NOT NULL PRIMARY KEY,
	ipaddress VARCHAR(1024) NOT NULL,
	enabled TINYINT(1) NOT NULL DEFAULT 1,
	lastused BIGINT NOT NULL DEFAULT 0,
	usecount BIGINT NOT NULL DEFAULT 0
);
