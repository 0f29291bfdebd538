-- Stand-in for the content repository's own database schema, MariaDB form.
-- Only the tables and columns that the connector's SQL in connector-jdbc reads
-- (SqlMetadataRepository, PostgresMetadataRepository, ResultSetMappers), derived from that SQL.
-- boolean is tinyint(1) here, so the "= 1" / "= 0" of SqlMetadataRepository match it.
-- Columns that ResultSetMappers requires are NOT NULL; the ones it maps as optional may be NULL.
-- audit_* hold ISO-8601 text such as '2024-01-15T10:20:30.123Z'.

create table alf_namespace (
    id bigint primary key,
    uri varchar(255) not null
);

create table alf_qname (
    id bigint primary key,
    ns_id bigint not null,
    local_name varchar(200) not null
);

create table alf_store (
    id bigint primary key,
    protocol varchar(50) not null,
    identifier varchar(100) not null
);

create table alf_transaction (
    id bigint primary key,
    commit_time_ms bigint not null
);

create table alf_access_control_list (
    id bigint primary key
);

create table alf_authority (
    id bigint primary key,
    authority varchar(100)
);

create table alf_access_control_entry (
    id bigint primary key,
    authority_id bigint not null,
    allowed boolean not null
);

create table alf_acl_member (
    acl_id bigint not null,
    ace_id bigint not null,
    primary key (acl_id, ace_id)
);

create table alf_node (
    id bigint primary key,
    version bigint not null,
    store_id bigint not null,
    uuid varchar(36) not null,
    transaction_id bigint not null,
    type_qname_id bigint not null,
    acl_id bigint,
    audit_creator varchar(255),
    audit_created varchar(30),
    audit_modifier varchar(255),
    audit_modified varchar(30),
    audit_accessed varchar(30)
);

create table alf_node_aspects (
    node_id bigint not null,
    qname_id bigint not null,
    primary key (node_id, qname_id)
);

create table alf_child_assoc (
    id bigint primary key,
    version bigint not null,
    parent_node_id bigint not null,
    child_node_id bigint not null,
    qname_ns_id bigint not null,
    qname_localname varchar(255) not null,
    child_node_name varchar(50) not null,
    is_primary boolean not null
);

create table alf_locale (
    id bigint primary key,
    locale_str varchar(20) not null
);

create table alf_node_properties (
    node_id bigint not null,
    qname_id bigint not null,
    locale_id bigint not null,
    list_index integer not null,
    actual_type_n integer not null,
    persisted_type_n integer not null,
    boolean_value boolean,
    long_value bigint,
    float_value float,
    double_value double,
    string_value varchar(1024),
    serializable_value longblob,
    primary key (node_id, qname_id, list_index, locale_id)
);

create table alf_mimetype (
    id bigint primary key,
    mimetype_str varchar(100) not null
);

create table alf_encoding (
    id bigint primary key,
    encoding_str varchar(100) not null
);

create table alf_content_url (
    id bigint primary key,
    content_size bigint
);

create table alf_content_data (
    id bigint primary key,
    content_url_id bigint,
    content_mimetype_id bigint,
    content_encoding_id bigint
);
