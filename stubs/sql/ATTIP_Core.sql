-- Stand-in for the ATTIP_Core package of the bus's Oracle database, for MariaDB: its tables and
-- the procedures that 001 and 003 call (002 loads ATTIP_Core_002.sql on top of this file).
-- Each procedure takes its parameters in the order, number and IN/OUT kind that
-- AttipIdempotence binds. aCode 0 means done; a lookup that finds nothing gives aCode 1 with
-- an error code and description. Load with: mariadb ATTIP_Core < stubs/sql/ATTIP_Core.sql
DELIMITER //

CREATE TABLE IF NOT EXISTS tip_evt (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  attip_request_id VARCHAR(64) NOT NULL UNIQUE,
  response_to VARCHAR(64) NULL,
  source_system VARCHAR(255), dest_system VARCHAR(255), correlation_id VARCHAR(255),
  business_id VARCHAR(255), conversation_id VARCHAR(255), source_request_id VARCHAR(255),
  message_id VARCHAR(255), service VARCHAR(255), px_name VARCHAR(255), direction VARCHAR(255),
  version VARCHAR(20), properties LONGTEXT,
  state INT NOT NULL, retries INT NOT NULL,
  timestamp_created DATETIME NOT NULL, timestamp_updated DATETIME NULL
) //

CREATE TABLE IF NOT EXISTS error_mapping (
  id INT AUTO_INCREMENT PRIMARY KEY,
  src_error_code VARCHAR(50) NOT NULL, src_system VARCHAR(255) NOT NULL,
  context VARCHAR(255) NULL, -- NULL matches any context
  dest_error_code VARCHAR(50) NULL, -- NULL maps to the source code
  description VARCHAR(500), err_condition VARCHAR(255),
  type VARCHAR(20) -- one of FaultType's type values
) //

DELETE FROM error_mapping //
INSERT INTO error_mapping (src_error_code, src_system, context, dest_error_code, description, err_condition, type) VALUES
  ('E001', 'CRM', NULL, 'ATTIP-E100', 'Customer not found', 'NOT_FOUND', 'BUSINESS'),
  ('E002', 'CRM', 'billing', 'ATTIP-E200', 'Billing account locked', 'LOCKED', 'BUSINESS'),
  ('E002', 'CRM', NULL, 'ATTIP-E201', 'CRM unavailable', 'RETRY', 'TECHNICAL'),
  ('T500', 'BILLING', NULL, NULL, 'Billing timed out', 'RETRY', 'TECHNICAL') //

-- Registers a new event row: a new ATTIP request ID, state 0, retries 0.
DROP PROCEDURE IF EXISTS InsertEvent //
CREATE PROCEDURE InsertEvent(
  IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255), IN aCorrelationId VARCHAR(255),
  IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255), IN aSourceRequestId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aService VARCHAR(255), IN aPxName VARCHAR(255),
  IN aDirection VARCHAR(255), IN aVersion VARCHAR(20), IN aProperties LONGTEXT,
  OUT aTTIPRequestId VARCHAR(64), OUT dTimestampCreated DATETIME, OUT aState INT, OUT aRetries INT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  SET aTTIPRequestId = UUID(), dTimestampCreated = NOW(), aState = 0, aRetries = 0, aCode = 0;
  INSERT INTO tip_evt (attip_request_id, source_system, dest_system, correlation_id, business_id,
      conversation_id, source_request_id, message_id, service, px_name, direction, version,
      properties, state, retries, timestamp_created)
    VALUES (aTTIPRequestId, aSourceSystem, aDestSystem, aCorrelationId, aBusinessId,
      aConversationId, aSourceRequestId, aTTIPMessageId, aService, aPxName, aDirection, aVersion,
      aProperties, aState, aRetries, dTimestampCreated);
END //

-- A request already registered (same sender, source request ID, service and direction) gets
-- one more retry and comes back with aCode 1; any other is registered as by InsertEvent.
DROP PROCEDURE IF EXISTS CheckDuplicate //
CREATE PROCEDURE CheckDuplicate(
  IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255), IN aCorrelationId VARCHAR(255),
  IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255), IN aSourceRequestId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aService VARCHAR(255), IN aPxName VARCHAR(255),
  IN aDirection VARCHAR(255), IN aVersion VARCHAR(20), IN aProperties LONGTEXT,
  OUT aTTIPRequestId VARCHAR(64), OUT dTimestampCreated DATETIME, OUT aState INT, OUT aRetries INT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  DECLARE vId BIGINT DEFAULT (SELECT id FROM tip_evt
    WHERE source_system = aSourceSystem AND source_request_id = aSourceRequestId
      AND service = aService AND direction = aDirection AND response_to IS NULL
    ORDER BY id LIMIT 1);
  IF vId IS NULL THEN
    CALL InsertEvent(aSourceSystem, aDestSystem, aCorrelationId, aBusinessId, aConversationId,
      aSourceRequestId, aTTIPMessageId, aService, aPxName, aDirection, aVersion, aProperties,
      aTTIPRequestId, dTimestampCreated, aState, aRetries, aCode, aErrorCode, aErrorDescription);
  ELSE
    UPDATE tip_evt SET retries = retries + 1 WHERE id = vId;
    SELECT attip_request_id, timestamp_created, state, retries
      INTO aTTIPRequestId, dTimestampCreated, aState, aRetries FROM tip_evt WHERE id = vId;
    SET aCode = 1;
  END IF;
END //

DROP PROCEDURE IF EXISTS UpdateStatusOnResponse //
CREATE PROCEDURE UpdateStatusOnResponse(
  IN aTTIPRequestId VARCHAR(64), IN aStatus INT,
  OUT dTimestampCreated DATETIME, OUT dTimestampUpdated DATETIME, OUT aSourceSystem VARCHAR(255),
  OUT aCorrelationId VARCHAR(255), OUT aSourceRequestId VARCHAR(255), OUT aService VARCHAR(255),
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  IF NOT EXISTS (SELECT 1 FROM tip_evt WHERE attip_request_id = aTTIPRequestId) THEN
    SET aCode = 1, aErrorCode = 'ATTIP-001',
        aErrorDescription = CONCAT('No event with ATTIP request ID ', aTTIPRequestId);
  ELSE
    UPDATE tip_evt SET state = aStatus, timestamp_updated = NOW()
      WHERE attip_request_id = aTTIPRequestId;
    SELECT timestamp_created, timestamp_updated, source_system, correlation_id, source_request_id, service
      INTO dTimestampCreated, dTimestampUpdated, aSourceSystem, aCorrelationId, aSourceRequestId, aService
      FROM tip_evt WHERE attip_request_id = aTTIPRequestId;
    SET aCode = 0;
  END IF;
END //

DROP PROCEDURE IF EXISTS GetRequestIDCorrelated //
CREATE PROCEDURE GetRequestIDCorrelated(
  INOUT aRequestId VARCHAR(255), INOUT aTTIPRequestId VARCHAR(64), OUT aCorrelationId VARCHAR(255),
  OUT aState VARCHAR(20), OUT aPxName VARCHAR(255), OUT aService VARCHAR(255), OUT aVersion VARCHAR(20),
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  IF NOT EXISTS (SELECT 1 FROM tip_evt WHERE attip_request_id = aTTIPRequestId) THEN
    SET aCode = 1, aErrorCode = 'ATTIP-001',
        aErrorDescription = CONCAT('No event with ATTIP request ID ', aTTIPRequestId);
  ELSE
    SELECT source_request_id, attip_request_id, correlation_id, state, px_name, service, version
      INTO aRequestId, aTTIPRequestId, aCorrelationId, aState, aPxName, aService, aVersion
      FROM tip_evt WHERE attip_request_id = aTTIPRequestId;
    SET aCode = 0;
  END IF;
END //

-- Finds the request that a response answers (its ATTIP request ID is the response's request ID),
-- registers the response as an event row and returns the request's values. Both forms of
-- InsertResponse run through it.
DROP PROCEDURE IF EXISTS AnswerRequest //
CREATE PROCEDURE AnswerRequest(
  IN aRequestId VARCHAR(64), IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255),
  IN aCorrelationId VARCHAR(255), IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aDirection VARCHAR(255), IN aProperties LONGTEXT,
  OUT dTimestampCreated DATETIME, OUT aState INT, OUT aReqSourceSystem VARCHAR(255),
  OUT aReqDestSystem VARCHAR(255), OUT aSourceRequestId VARCHAR(255), OUT aReqCorrelationId VARCHAR(255),
  OUT aReqConversationId VARCHAR(255), OUT aPxName VARCHAR(255), OUT aService VARCHAR(255),
  OUT aVersion VARCHAR(20), OUT aReqProperties LONGTEXT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  DECLARE vId VARCHAR(64);
  DECLARE vCreated DATETIME;
  DECLARE vState, vRetries INT;
  IF NOT EXISTS (SELECT 1 FROM tip_evt WHERE attip_request_id = aRequestId) THEN
    SET aCode = 1, aErrorCode = 'ATTIP-001',
        aErrorDescription = CONCAT('No request with ATTIP request ID ', aRequestId);
  ELSE
    SELECT timestamp_created, state, source_system, dest_system, source_request_id, correlation_id,
        conversation_id, px_name, service, version, properties
      INTO dTimestampCreated, aState, aReqSourceSystem, aReqDestSystem, aSourceRequestId,
        aReqCorrelationId, aReqConversationId, aPxName, aService, aVersion, aReqProperties
      FROM tip_evt WHERE attip_request_id = aRequestId;
    CALL InsertEvent(aSourceSystem, aDestSystem, aCorrelationId, aBusinessId, aConversationId,
      aRequestId, aTTIPMessageId, aService, aPxName, aDirection, aVersion, aProperties,
      vId, vCreated, vState, vRetries, aCode, aErrorCode, aErrorDescription);
    UPDATE tip_evt SET response_to = aRequestId WHERE attip_request_id = vId;
  END IF;
END //

-- 001 and 003: 9 inputs, 14 outputs; position 16 (the request's conversation ID) is not read.
DROP PROCEDURE IF EXISTS InsertResponse //
CREATE PROCEDURE InsertResponse(
  IN aRequestId VARCHAR(64), IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255),
  IN aCorrelationId VARCHAR(255), IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aDirection VARCHAR(255), IN aProperties LONGTEXT,
  OUT dTimestampCreated DATETIME, OUT aState INT, OUT aReqSourceSystem VARCHAR(255),
  OUT aReqDestSystem VARCHAR(255), OUT aSourceRequestId VARCHAR(255), OUT aReqCorrelationId VARCHAR(255),
  OUT aReqConversationId VARCHAR(255), OUT aPxName VARCHAR(255), OUT aService VARCHAR(255),
  OUT aVersion VARCHAR(20), OUT aReqProperties LONGTEXT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  CALL AnswerRequest(aRequestId, aSourceSystem, aDestSystem, aCorrelationId, aBusinessId,
    aConversationId, aTTIPMessageId, aDirection, aProperties, dTimestampCreated, aState,
    aReqSourceSystem, aReqDestSystem, aSourceRequestId, aReqCorrelationId, aReqConversationId,
    aPxName, aService, aVersion, aReqProperties, aCode, aErrorCode, aErrorDescription);
END //

-- A row for the source code and system whose context is the given one wins over a row without
-- context, which matches any context.
DROP PROCEDURE IF EXISTS getErrorMapping //
CREATE PROCEDURE getErrorMapping(
  IN aSrcErrorCode VARCHAR(50), IN aSrcSystem VARCHAR(255), IN aContext VARCHAR(255),
  OUT aDestErrorCode VARCHAR(50), OUT aDescription VARCHAR(500), OUT aCondition VARCHAR(255),
  OUT aType VARCHAR(20), OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDetail VARCHAR(500))
BEGIN
  DECLARE vId INT DEFAULT (SELECT id FROM error_mapping
    WHERE src_error_code = aSrcErrorCode AND src_system = aSrcSystem
      AND (context IS NULL OR context = aContext)
    ORDER BY context IS NULL LIMIT 1);
  IF vId IS NULL THEN
    SET aDestErrorCode = aSrcErrorCode, aCode = 100,
        aErrorDetail = CONCAT('No error mapping found for ', aSrcErrorCode, ' of ', aSrcSystem);
  ELSE
    SELECT COALESCE(dest_error_code, src_error_code), description, err_condition, type
      INTO aDestErrorCode, aDescription, aCondition, aType FROM error_mapping WHERE id = vId;
    SET aCode = 0;
  END IF;
END //
