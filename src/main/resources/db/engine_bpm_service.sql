-- The module's table: the BPM services registered for form actions (EngineBpmService).
CREATE TABLE IF NOT EXISTS engine_bpm_service (
    SERVICE_ID        BIGINT       NOT NULL PRIMARY KEY,
    ENGINE_NAME       VARCHAR(255),
    ENGINE_SERVICE_ID BIGINT,
    SERVICE_ACTION    VARCHAR(64),
    TENANT_ID         VARCHAR(64),
    DATA_STATUS       INT          DEFAULT 0,
    create_time       TIMESTAMP
);
