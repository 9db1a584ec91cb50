-- 002's differences from ATTIP_Core.sql, loaded on top of it (MariaDB holds one procedure of a
-- name): InsertResponse with 24 parameters, CheckSequencing and GetIdsEvent.
-- Load with: mariadb ATTIP_Core < stubs/sql/ATTIP_Core_002.sql
DELIMITER //

-- As in ATTIP_Core.sql, with the request's conversation ID at 16; position 17 is not read.
DROP PROCEDURE IF EXISTS InsertResponse //
CREATE PROCEDURE InsertResponse(
  IN aRequestId VARCHAR(64), IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255),
  IN aCorrelationId VARCHAR(255), IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aDirection VARCHAR(255), IN aProperties LONGTEXT,
  OUT dTimestampCreated DATETIME, OUT aState INT, OUT aReqSourceSystem VARCHAR(255),
  OUT aReqDestSystem VARCHAR(255), OUT aSourceRequestId VARCHAR(255), OUT aReqCorrelationId VARCHAR(255),
  OUT aReqConversationId VARCHAR(255), OUT aUnread VARCHAR(255), OUT aPxName VARCHAR(255),
  OUT aService VARCHAR(255), OUT aVersion VARCHAR(20), OUT aReqProperties LONGTEXT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  CALL AnswerRequest(aRequestId, aSourceSystem, aDestSystem, aCorrelationId, aBusinessId,
    aConversationId, aTTIPMessageId, aDirection, aProperties, dTimestampCreated, aState,
    aReqSourceSystem, aReqDestSystem, aSourceRequestId, aReqCorrelationId, aReqConversationId,
    aPxName, aService, aVersion, aReqProperties, aCode, aErrorCode, aErrorDescription);
END //

-- While an earlier request of the same business ID is still open (state 0), aCode 1 and
-- nothing is registered: the bus waits and asks again. Otherwise as CheckDuplicate.
DROP PROCEDURE IF EXISTS CheckSequencing //
CREATE PROCEDURE CheckSequencing(
  IN aSourceSystem VARCHAR(255), IN aDestSystem VARCHAR(255), IN aCorrelationId VARCHAR(255),
  IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255), IN aSourceRequestId VARCHAR(255),
  IN aTTIPMessageId VARCHAR(255), IN aService VARCHAR(255), IN aPxName VARCHAR(255),
  IN aDirection VARCHAR(255), IN aVersion VARCHAR(20), IN aProperties LONGTEXT,
  OUT aTTIPRequestId VARCHAR(64), OUT dTimestampCreated DATETIME, OUT aState INT, OUT aRetries INT,
  OUT aCode INT, OUT aErrorCode VARCHAR(50), OUT aErrorDescription VARCHAR(500))
BEGIN
  IF EXISTS (SELECT 1 FROM tip_evt
      WHERE business_id = aBusinessId AND state = 0 AND response_to IS NULL
        AND NOT (source_system = aSourceSystem AND source_request_id = aSourceRequestId
                 AND service = aService AND direction = aDirection)) THEN
    SET aCode = 1;
  ELSE
    CALL CheckDuplicate(aSourceSystem, aDestSystem, aCorrelationId, aBusinessId, aConversationId,
      aSourceRequestId, aTTIPMessageId, aService, aPxName, aDirection, aVersion, aProperties,
      aTTIPRequestId, dTimestampCreated, aState, aRetries, aCode, aErrorCode, aErrorDescription);
  END IF;
END //

-- The newest event that matches every non-empty input; a non-empty aExtField must occur in its
-- properties text. Position 12 is not read.
DROP PROCEDURE IF EXISTS GetIdsEvent //
CREATE PROCEDURE GetIdsEvent(
  IN aBusinessId VARCHAR(255), IN aConversationId VARCHAR(255), IN aSrcSystem VARCHAR(255),
  IN aDestSystem VARCHAR(255), IN aDirection VARCHAR(255), IN aExtField VARCHAR(4000),
  OUT aEvtBusinessId VARCHAR(255), OUT aEvtConversationId VARCHAR(255), OUT aTTIPMessageId VARCHAR(255),
  OUT aSourceRequestId VARCHAR(255), OUT aCorrelationId VARCHAR(255), OUT aUnread VARCHAR(255),
  OUT aService VARCHAR(255), OUT aState VARCHAR(20), OUT aTTIPRequestId VARCHAR(64),
  OUT aPxName VARCHAR(255), OUT aCode VARCHAR(10), OUT aErrorCode VARCHAR(50),
  OUT aErrorDescription VARCHAR(500))
BEGIN
  DECLARE vId BIGINT DEFAULT (SELECT id FROM tip_evt
    WHERE (aBusinessId = '' OR business_id = aBusinessId)
      AND (aConversationId = '' OR conversation_id = aConversationId)
      AND (aSrcSystem = '' OR source_system = aSrcSystem)
      AND (aDestSystem = '' OR dest_system = aDestSystem)
      AND (aDirection = '' OR direction = aDirection)
      AND (aExtField = '' OR INSTR(properties, aExtField) > 0)
    ORDER BY timestamp_created DESC, id DESC LIMIT 1);
  IF vId IS NULL THEN
    SET aCode = '1', aErrorCode = 'ATTIP-001', aErrorDescription = 'No event matches the given values';
  ELSE
    SELECT business_id, conversation_id, message_id, source_request_id, correlation_id, service,
        state, attip_request_id, px_name
      INTO aEvtBusinessId, aEvtConversationId, aTTIPMessageId, aSourceRequestId, aCorrelationId,
        aService, aState, aTTIPRequestId, aPxName
      FROM tip_evt WHERE id = vId;
    SET aCode = '0';
  END IF;
END //
