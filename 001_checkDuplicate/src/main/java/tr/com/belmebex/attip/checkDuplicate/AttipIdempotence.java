/*
 * Static helpers that call stored procedures in the ATTIP_Core database package and turn their
 * outputs into XMLBeans documents: an Idempotence document for the request-tracking calls, or a
 * Fault document for error mapping. Every public method follows the same order. It builds an empty
 * result and validates the required input, returning a validation code early if that fails. It
 * then looks up the DataSource named by the "datasource" config property through JNDI, prepares
 * the call, binds inputs, registers outputs, executes, and copies each non-null output into the
 * result. Exceptions raised inside the call block are logged and turned into an error code in the
 * returned document instead of being thrown.
 */
package tr.com.belmebex.attip.checkDuplicate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

import tr.com.belmebex.attip.config.Config;
import tr.com.caldetra.aTTIP.common.commonType.x10.FaultType;
import tr.com.caldetra.aTTIP.common.commonType.x10.HeaderType;
import tr.com.caldetra.aTTIP.common.x10.FaultDocument;
import tr.com.caldetra.aTTIP.common.x10.HeaderDocument;
import tr.com.caldetra.aTTIP.idemPotence.IdempotenceDocument;
import tr.com.caldetra.aTTIP.idemPotenceType.IdempotenceType;
import tr.com.caldetra.attip.log.common.Closer;

/**
 * @description : Business layer for aTTIP Idempotence implementation.
 */
public class AttipIdempotence {

    // Environment properties
    private static final Logger LOGGER = Logger.getLogger(AttipIdempotence.class);
    /**
     * ENVIRONMENT and the operation names below are joined as ENVIRONMENT + "." + name, giving
     * prefixes such as "aTTIP.OSB.CHECKDUPLICATE" that appear both in log lines and in the error
     * descriptions handed back to callers.
     */
    private static final String ENVIRONMENT = "aTTIP.OSB";
    private static final String CHECKDUPLICATE = "CHECKDUPLICATE";
    private static final String UPDATESTATEONRESPONSE = "UPDATESTATEONRESPONSE";
    private static final String GETREQUESTIDCORRELATED = "GETREQUESTIDCORRELATED";
    private static final String INSERTEVENT = "INSERTEVENT";
    private static final String GETERRORMAPPING = "GETERRORMAPPING";
    private static final String INSERTRESPONSE = "INSERTRESPONSE";
    private static final String CLOBTOSTRING = "CLOBTOSTRING";

    /**
     * @description : This method manages Duplicate request message
     * @param headerXml,
     *            pxName and direction.
     * @return attipIdempotence
     */
    public static XmlObject checkDuplicate(XmlObject headerXml, String pxName, String direction) {
        // Runs CheckDuplicate for the message described by the header and returns what the
        // procedure reports: the request ID it assigned, creation time, state, retries and its own
        // code and error text. Code "3" means the header was missing, and code "2" means an
        // exception in the call block. Otherwise the code comes from the procedure's error output,
        // and only when that output is not NULL.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();
        // getHeaderType returns null for a null headerXml, which sends the call into the
        // validation branch below without touching the database.
        HeaderType header = getHeaderType(headerXml);

        // Starting Building result structure
        IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
        // The Idempotence element is added before any check, so even the early and failure returns
        // carry one element holding the code, error code and description.
        IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
        // Checking on input data: header is needed.
        if (header == null) {
            LOGGER.info("Failed to execute check duplicate: input data error.");
            LOGGER.info(ENVIRONMENT + "." + CHECKDUPLICATE + " - Header: " + header);
            // Code "3" with SOA-100006 marks rejected input; this return happens before the try
            // block, so no context, connection or statement has been opened yet.
            attipIdempotence.setCode(String.valueOf(3));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + CHECKDUPLICATE +
                                                 " - Validation exception on Custom Message: header null");
            return attipIdempotenceDoc;
        }
        try {
            ctx = new InitialContext();
            // Each call creates its own InitialContext, looks up the DataSource by the configured
            // JNDI name and takes a fresh connection, all of which are released in the finally
            // block.
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            // 19 placeholders: 12 inputs at positions 1-12 followed by 7 outputs at 13-19; adding
            // or removing a parameter means renumbering every index below to match the procedure
            // signature.
            cs =
                conn.prepareCall("{ call ATTIP_Core.CheckDuplicate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                 "?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            // Sender, destination, business, conversation, request and message IDs and service are
            // required: if any getter returns null, toString throws a NullPointerException, which
            // the catch turns into code "2".
            cs.setString(1, header.getSenderURI().toString());
            cs.setString(2, header.getDestinationURI().toString());
            // Correlation ID is optional and is sent as an empty string when absent.
            if (header.getCorrelationID() == null)
                cs.setString(3, "");
            else
                cs.setString(3, header.getCorrelationID().toString());
            cs.setString(4, header.getBusinessID().toString());
            cs.setString(5, header.getConversationID().toString());
            cs.setString(6, header.getRequestID().toString());
            cs.setString(7, header.getMessageID().toString());
            cs.setString(8, header.getService().toString());
            // pxName and direction are optional here and are sent as empty strings; insertEvent
            // sends "unknown" for the same case.
            if (pxName == null)
                cs.setString(9, "");
            else
                cs.setString(9, pxName.toString());
            if (direction == null)
                cs.setString(10, "");
            else
                cs.setString(10, direction.toString());
            // A missing version is sent as 0; otherwise it is converted to an int before binding.
            if (header.getVersion() == null)
                cs.setInt(11, 0);
            else
                cs.setInt(11, Integer.valueOf(header.getVersion()).intValue());
            // The buffer is sized for 500000 characters up front and only ever holds the text form
            // of the message-specific properties; the empty string is bound when they are absent.
            StringBuffer sb = new StringBuffer(500000);
            String clobValue = "";
            if (header.getMsgSpecificProperties() != null) {
                sb.append(header.getMsgSpecificProperties().toString());
                clobValue = sb.toString();
            }
            cs.setString(12, clobValue); // header.getMsgSpecificProperties()
            // The registered SQL types decide how outputs are read below: NUMERIC ones through
            // getInt, the TIMESTAMP through getTimestamp, VARCHAR ones through getString.
            cs.registerOutParameter(13, java.sql.Types.VARCHAR); // ATTIP_REQUEST_ID
            cs.registerOutParameter(14, java.sql.Types.TIMESTAMP); // TIMESTAMP_CREATED
            cs.registerOutParameter(15, java.sql.Types.NUMERIC); // OOPS_STATE
            cs.registerOutParameter(16, java.sql.Types.NUMERIC); // RETRIES
            cs.registerOutParameter(17, java.sql.Types.NUMERIC); // Stored proc error
            cs.registerOutParameter(18, java.sql.Types.VARCHAR); // Stored proc Error Code
            cs.registerOutParameter(19, java.sql.Types.VARCHAR); // Stored proc Error Desc
            cs.execute();
            // Each output is first tested with getString because getInt returns 0 for SQL NULL;
            // the string test keeps a NULL output from being reported as "0" and leaves the
            // element unset instead.
            if (cs.getString(13) != null)
                attipIdempotence.setAttipRequestID(cs.getString(13));
            if (cs.getString(14) != null) {
                // The timestamp is copied into a Calendar through its epoch milliseconds, so the
                // Calendar uses the JVM's default time zone.
                Calendar created = Calendar.getInstance();
                created.setTimeInMillis(cs.getTimestamp(14).getTime());
                attipIdempotence.setTimeStampCreated(created);
            }
            if (cs.getString(15) != null)
                attipIdempotence.setState(String.valueOf(cs.getInt(15)));
            if (cs.getString(16) != null)
                attipIdempotence.setRetries(String.valueOf(cs.getInt(16)));
            // On the success path this is the only place the code is set, so when the procedure
            // leaves its error output NULL the result carries no code element at all.
            if (cs.getString(17) != null)
                attipIdempotence.setCode(String.valueOf(cs.getInt(17)));
            if (cs.getString(18) != null)
                attipIdempotence.setErrorCode(String.valueOf(cs.getString(18)));
            if (cs.getString(19) != null)
                attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));
        } catch (Exception e) {
            // Any exception from lookup, connection, binding, execution or reading lands here, for
            // example a NullPointerException from a missing header field; it is logged and
            // reported as code "2" with the exception message appended to the description.
            LOGGER.error(ENVIRONMENT + "." + CHECKDUPLICATE + " - Failed to execute: " + e.getMessage());
            attipIdempotence.setCode(String.valueOf(2));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + CHECKDUPLICATE + " - Failed to execute: " +
                                                 e.getMessage());
            e.printStackTrace();
            // Returning from the catch still runs the finally block before the method exits.
            return attipIdempotenceDoc;
        } finally {
            // Resources are closed in reverse order of opening: statement, connection, then JNDI
            // context; any of them may still be null when the failure came before it was assigned.
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return attipIdempotenceDoc;
    }

    /**
     * @description : This method updates response state.
     * @param aTTIPRequestId
     *            Target System requestID;
     * @param status
     *            Response status.
     * @return result Success or fault on execution.
     */
    public static XmlObject UpdateStatusOnResponse(String aTTIPRequestId, int status) {
        // Records a response status for an aTTIP request ID through UpdateStatusOnResponse and
        // returns the stored row's creation and update times, source system, correlation ID,
        // request ID and service, with the procedure's code and error text. Only aTTIPRequestId is
        // validated; status is a primitive int and is always bound.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();
        // Starting Building result structure
        IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
        IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
        // Checking on input data
        if (aTTIPRequestId == null) {
            LOGGER.info("Failed to execute: input data error.");
            attipIdempotence.setCode(String.valueOf(3));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + UPDATESTATEONRESPONSE +
                                                 " - Validation exception on input: input data null");
            return attipIdempotenceDoc;
        }

        // Main process execution.
        try {
            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            cs =
                conn.prepareCall("{ call ATTIP_Core.UpdateStatusOnResponse("
                                 + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            // Two inputs, the request ID and status, then nine outputs at positions 3-11, matching
            // the 11 placeholders in the call string.
            cs.setString(1, aTTIPRequestId);
            cs.setInt(2, status);
            cs.registerOutParameter(3, Types.TIMESTAMP); // TIMESTAMP_CREATED
            cs.registerOutParameter(4, Types.TIMESTAMP); // TIMESTAMP_UPDATED
            cs.registerOutParameter(5, Types.VARCHAR); // SRC_SYSTEM
            cs.registerOutParameter(6, Types.VARCHAR); // CORRELATIONID
            cs.registerOutParameter(7, Types.VARCHAR); // REQUESTID
            cs.registerOutParameter(8, Types.VARCHAR); // SERVICE
            cs.registerOutParameter(9, Types.NUMERIC); // Stored proc error
            cs.registerOutParameter(10, Types.VARCHAR); // Stored proc Error Code
            cs.registerOutParameter(11, Types.VARCHAR); // Stored proc Error Desc
            cs.execute();
            // Timestamps are tested with getTimestamp itself, which returns null for SQL NULL;
            // each non-null value becomes a Calendar in the default time zone.
            if (cs.getTimestamp(3) != null) {
                Calendar cTime = Calendar.getInstance();
                cTime.setTimeInMillis(cs.getTimestamp(3).getTime());
                attipIdempotence.setTimeStampCreated(cTime);
            }
            if (cs.getTimestamp(4) != null) {
                Calendar cTime = Calendar.getInstance();
                cTime.setTimeInMillis(cs.getTimestamp(4).getTime());
                attipIdempotence.setTimestampUpdated(cTime);
            }
            if (cs.getString(5) != null)
                attipIdempotence.setSrcSystem(cs.getString(5));
            if (cs.getString(6) != null)
                attipIdempotence.setCorrelationID(cs.getString(6));
            if (cs.getString(7) != null)
                attipIdempotence.setRequestID(cs.getString(7));
            if (cs.getString(8) != null)
                attipIdempotence.setService(cs.getString(8));
            // A non-null numeric error output is read with getInt and stored as its decimal
            // string, so a returned 0 becomes the code "0".
            if (cs.getString(9) != null)
                attipIdempotence.setCode(String.valueOf(cs.getInt(9)));
            if (cs.getString(10) != null)
                attipIdempotence.setErrorCode(cs.getString(10));
            if (cs.getString(11) != null)
                attipIdempotence.setErrorDescription(cs.getString(11));
        } catch (Exception e) {
            // Failure path matches checkDuplicate: code "2" and SOA-100006, with the exception
            // message in the description.
            LOGGER.error(ENVIRONMENT + "." + UPDATESTATEONRESPONSE + " - Failed to execute:" + e.getMessage());
            attipIdempotence.setCode(String.valueOf(2));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + UPDATESTATEONRESPONSE +
                                                 " - Failed to execute: " + e.getMessage());
            e.printStackTrace();
            return attipIdempotenceDoc;
        } finally {
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return attipIdempotenceDoc;
    }

    /**
     * @description : This method retrieves information about a response (Sender system). Used to check if there is lack of response.
     *              This method is used also for Response failure check (if method UpdateStatusOnResponse
     *              was fine and something else happened - retrieve information).
     * @param requestId
     *            Sender System reference; aTTIPRequestId
     *            Target System reference.
     * @return result Status, error desc.
     */
    public static XmlObject getRequestIDCorrelated(String requestId, String aTTIPRequestId) {
        // Looks up the stored record that links the sender's request ID and the aTTIP request ID,
        // and returns its IDs, state, pxName, service and version with the procedure's code and
        // error text. Only aTTIPRequestId is checked for null; requestId is passed through as
        // given.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();
        // Starting Building result structure
        IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
        IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
        // Checking on input data
        if (aTTIPRequestId == null) {
            LOGGER.info("Failed to execute: input data error.");
            attipIdempotence.setCode(String.valueOf(3));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + GETREQUESTIDCORRELATED +
                                                 " - Validation exception on input: input data null");
            return attipIdempotenceDoc;
        }
        try {

            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            cs =
                conn.prepareCall("{ call ATTIP_Core.GetRequestIDCorrelated(" +
                                 "?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            // Positions 1 and 2 are both bound as inputs and registered as outputs, so they act as
            // in-out parameters: the procedure receives the two IDs and returns the values to
            // report in the same slots.
            cs.setString(1, requestId);
            cs.setString(2, aTTIPRequestId);
            cs.registerOutParameter(1, Types.VARCHAR); // REQUESTID
            cs.registerOutParameter(2, Types.VARCHAR); // ATTIP_REQUESTID
            cs.registerOutParameter(3, Types.VARCHAR); // CORRELATIONID
            cs.registerOutParameter(4, Types.VARCHAR); // STATE
            cs.registerOutParameter(5, Types.VARCHAR); // PXNAME
            cs.registerOutParameter(6, Types.VARCHAR); // SERVICE
            cs.registerOutParameter(7, Types.VARCHAR); // VERSION
            cs.registerOutParameter(8, Types.NUMERIC);// Stored proc error
            cs.registerOutParameter(9, Types.VARCHAR); // Stored proc Error Code
            cs.registerOutParameter(10, Types.VARCHAR); // Stored proc Error Desc
            cs.execute();
            // Every output except the error number at 8 is VARCHAR, so state arrives as text and
            // is copied as is, where checkDuplicate converts a numeric state.
            if (cs.getString(1) != null)
                attipIdempotence.setRequestID(cs.getString(1).toString());
            if (cs.getString(2) != null)
                attipIdempotence.setAttipRequestID(cs.getString(2).toString());
            if (cs.getString(3) != null)
                attipIdempotence.setCorrelationID(cs.getString(3).toString());
            if (cs.getString(4) != null)
                attipIdempotence.setState(cs.getString(4).toString());
            if (cs.getString(5) != null)
                attipIdempotence.setPxName(cs.getString(5).toString());
            if (cs.getString(6) != null)
                attipIdempotence.setService(cs.getString(6).toString());
            if (cs.getString(7) != null) {
                // Version text is parsed with Integer.valueOf, so "2" becomes 2; non-numeric text
                // throws NumberFormatException, and the catch then sets code "2" while fields
                // copied before this point stay in the document.
                attipIdempotence.setVersion(Integer.valueOf(cs.getString(7).toString()));
            }
            if (cs.getString(8) != null)
                attipIdempotence.setCode(String.valueOf(cs.getInt(8)));
            if (cs.getString(9) != null)
                attipIdempotence.setErrorCode(cs.getString(9).toString());
            if (cs.getString(10) != null)
                attipIdempotence.setErrorDescription(cs.getString(10).toString());
        } catch (Exception e) {
            LOGGER.error(ENVIRONMENT + "." + UPDATESTATEONRESPONSE + " - Failed to execute." + e.getMessage());
            // Failure path: code "2" and SOA-100006, with the description tagged
            // GETREQUESTIDCORRELATED and carrying the exception message.
            attipIdempotence.setCode(String.valueOf(2));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + GETREQUESTIDCORRELATED +
                                                 " - Failed to execute. " + e.getMessage());
            e.printStackTrace();
            return attipIdempotenceDoc;
        } finally {
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return attipIdempotenceDoc;
    }

    /**
     * @description : This method inserts OPSS event type.
     * @param headerXml,
     *            pxName, direction.
     * @return attipIdempotence
     */
    public static XmlObject insertEvent(XmlObject headerXml, String pxName, String direction) {
        // Runs InsertEvent with the same 19-parameter layout as checkDuplicate, 12 header-derived
        // inputs and 7 outputs, and fills the result the same way. The validation code "3" and
        // failure code "2" also match.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();
        HeaderType header = getHeaderType(headerXml);
        // Starting Building result structure
        IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
        IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
        // Checking on input data: header is needed.
        if (header == null) {
            LOGGER.info("Failed to execute: input data error.");
            attipIdempotence.setCode(String.valueOf(3));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + INSERTEVENT +
                                                 " - Validation exception on Custom Message: header null");
            return attipIdempotenceDoc;
        }
        try {
            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            cs =
                conn.prepareCall("{ call ATTIP_Core.InsertEvent(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                                 + "?, ?, ?, ?, ?, ?, ?, ?) }");
            // The required header fields are dereferenced directly, so a null one throws and the
            // result becomes code "2".
            cs.setString(1, header.getSenderURI().toString());
            cs.setString(2, header.getDestinationURI().toString());
            if (header.getCorrelationID() == null)
                cs.setString(3, "");
            else
                cs.setString(3, header.getCorrelationID().toString());
            cs.setString(4, header.getBusinessID().toString());
            cs.setString(5, header.getConversationID().toString());
            cs.setString(6, header.getRequestID().toString());
            cs.setString(7, header.getMessageID().toString());
            cs.setString(8, header.getService().toString());
            // Unlike checkDuplicate, absent pxName and direction are bound as the text "unknown"
            // rather than as empty strings.
            if (pxName == null)
                cs.setString(9, "unknown");
            else
                cs.setString(9, pxName.toString());
            if (direction == null)
                cs.setString(10, "unknown");
            else
                cs.setString(10, direction.toString());
            // A missing version is bound as 0.
            if (header.getVersion() == null)
                cs.setInt(11, 0);
            else
                cs.setInt(11, Integer.valueOf(header.getVersion()).intValue());
            // The properties text, or the empty string when there are none, is bound at position
            // 12.
            StringBuffer sb = new StringBuffer(500000);
            String clobValue = "";
            if (header.getMsgSpecificProperties() != null) {
                sb.append(header.getMsgSpecificProperties().toString());
                clobValue = sb.toString();
            }
            cs.setString(12, clobValue); // header.getMsgSpecificProperties()
            cs.registerOutParameter(13, java.sql.Types.VARCHAR); // ATTIP_REQUEST_ID
            cs.registerOutParameter(14, java.sql.Types.TIMESTAMP); // TIMESTAMP_CREATED
            cs.registerOutParameter(15, java.sql.Types.NUMERIC); // OOPS_STATE
            cs.registerOutParameter(16, java.sql.Types.NUMERIC); // RETRIES
            cs.registerOutParameter(17, java.sql.Types.NUMERIC); // Stored proc error
            cs.registerOutParameter(18, java.sql.Types.VARCHAR); // Stored proc Error Code
            cs.registerOutParameter(19, java.sql.Types.VARCHAR); // Stored proc Error Desc
            cs.execute();
            // Outputs are read with the same getString null test as in checkDuplicate, so NULL
            // outputs leave their elements unset.
            if (cs.getString(13) != null)
                attipIdempotence.setAttipRequestID(cs.getString(13));
            if (cs.getString(14) != null) {
                Calendar created = Calendar.getInstance();
                created.setTimeInMillis(cs.getTimestamp(14).getTime());
                attipIdempotence.setTimeStampCreated(created);
            }
            if (cs.getString(15) != null)
                attipIdempotence.setState(String.valueOf(cs.getInt(15)));
            if (cs.getString(16) != null)
                attipIdempotence.setRetries(String.valueOf(cs.getInt(16)));
            if (cs.getString(17) != null)
                attipIdempotence.setCode(String.valueOf(cs.getInt(17)));
            if (cs.getString(18) != null)
                attipIdempotence.setErrorCode(String.valueOf(cs.getString(18)));
            if (cs.getString(19) != null)
                attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));

        } catch (Exception e) {
            // Failure path: code "2" and SOA-100006, with the description tagged INSERTEVENT and
            // carrying the exception message.
            LOGGER.error(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute: " + e.getMessage());
            attipIdempotence.setCode(String.valueOf(2));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute: " +
                                                 e.getMessage());
            e.printStackTrace();
            return attipIdempotenceDoc;
        } finally {
            // Closing connections
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return attipIdempotenceDoc;
    }

    /**
     * @description : This method manages insert of outbound request.
     * @param headerXml
     *            Question/answer; Direction.
     * @return attipIdempotence
     */
    public static XmlObject insertResponse(XmlObject headerXml, String direction) {
        // Runs InsertResponse for the header's request and returns the stored record, with the
        // procedure's code and error text. The record holds creation time, state, source and
        // destination systems, request and correlation IDs, pxName, service, version and
        // properties text. It takes no pxName input; direction is the only argument besides the
        // header.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();
        HeaderType header = getHeaderType(headerXml);
        // Starting Building result structure
        IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
        IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
        // Checking on input data: header is needed.
        if (header == null) {
            LOGGER.info("Failed to execute: input data error.");
            attipIdempotence.setCode(String.valueOf(3));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + INSERTRESPONSE +
                                                 " - Validation exception on Custom Message: header null");
            return attipIdempotenceDoc;
        }
        try {
            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            // 23 placeholders: 9 inputs at positions 1-9 and 14 outputs at 10-23; here the request
            // ID comes first, unlike the other header-based calls.
            cs =
                conn.prepareCall("{ call ATTIP_Core.InsertResponse(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                                 + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            // Required header fields are dereferenced directly; a null one throws and the result
            // becomes code "2".
            cs.setString(1, header.getRequestID().toString());
            cs.setString(2, header.getSenderURI().toString());
            cs.setString(3, header.getDestinationURI().toString());
            if (header.getCorrelationID() == null)
                cs.setString(4, "");
            else
                cs.setString(4, header.getCorrelationID().toString());
            cs.setString(5, header.getBusinessID().toString());
            cs.setString(6, header.getConversationID().toString());
            cs.setString(7, header.getMessageID().toString());
            // As in insertEvent, a null direction is stored as "unknown".
            if (direction == null)
                cs.setString(8, "unknown");
            else
                cs.setString(8, direction.toString());
            // The properties text, or the empty string, is bound as a string at position 9.
            StringBuffer sb = new StringBuffer(500000);
            String clobValue = "";
            if (header.getMsgSpecificProperties() != null) {
                sb.append(header.getMsgSpecificProperties().toString());
                clobValue = sb.toString();
            }
            cs.setString(9, clobValue); // header.getMsgSpecificProperties()
            cs.registerOutParameter(10, java.sql.Types.TIMESTAMP); // TIMESTAMPCREATED
            cs.registerOutParameter(11, java.sql.Types.NUMERIC); // STATE
            cs.registerOutParameter(12, java.sql.Types.VARCHAR); // SOURCESYSTEM
            cs.registerOutParameter(13, java.sql.Types.VARCHAR); // DESTSYSTEM
            cs.registerOutParameter(14, java.sql.Types.VARCHAR); // REQUESTID
            cs.registerOutParameter(15, java.sql.Types.VARCHAR); // CORRELATIONID
            cs.registerOutParameter(16, java.sql.Types.VARCHAR); // returned row[1]
            cs.registerOutParameter(17, java.sql.Types.VARCHAR); // PXNAME
            cs.registerOutParameter(18, java.sql.Types.VARCHAR); // SERVICE
            cs.registerOutParameter(19, java.sql.Types.VARCHAR); // VERSION
            // PROPERTIES is registered as a CLOB, so it is read below through getClob rather than
            // getString.
            cs.registerOutParameter(20, java.sql.Types.CLOB); // PROPERTIES
            cs.registerOutParameter(21, java.sql.Types.NUMERIC); // Stored proc error
            cs.registerOutParameter(22, java.sql.Types.VARCHAR); // Stored proc Error Code
            cs.registerOutParameter(23, java.sql.Types.VARCHAR); // Stored proc Error Desc
            cs.execute();

            // Reading and associating value to response object.
            if (cs.getString(10) != null) {
                Calendar created = Calendar.getInstance();
                created.setTimeInMillis(cs.getTimestamp(10).getTime());
                attipIdempotence.setTimeStampCreated(created);
            }
            // State at 11 is NUMERIC and, when present, becomes the decimal string of its int
            // value.
            if (cs.getString(11) != null)
                attipIdempotence.setState(String.valueOf(cs.getInt(11)));
            if (cs.getString(12) != null)
                attipIdempotence.setSrcSystem(String.valueOf(cs.getString(12)));
            if (cs.getString(13) != null)
                attipIdempotence.setDestSystem(String.valueOf(cs.getString(13)));
            if (cs.getString(14) != null)
                attipIdempotence.setRequestID(String.valueOf(cs.getString(14)));
            if (cs.getString(15) != null)
                attipIdempotence.setCorrelationID(String.valueOf(cs.getString(15)));
            if (cs.getString(17) != null)
                attipIdempotence.setPxName(String.valueOf(cs.getString(17)));
            if (cs.getString(18) != null)
                attipIdempotence.setService(String.valueOf(cs.getString(18)));
            if (cs.getString(19) != null)
                attipIdempotence.setVersion(Integer.valueOf(cs.getString(19).toString()));
            // The CLOB goes through clobToString, which drops the first line, then trims one
            // leading and 15 trailing characters. Shorter text gives an empty string.
            if (cs.getClob(20) != null) {
                attipIdempotence.setProperties(clobToString(cs.getClob(20)));
            }
            // The code is copied as the driver's string form of the NUMERIC output rather than
            // through getInt, so its exact text depends on that conversion.
            if (cs.getString(21) != null)
                attipIdempotence.setCode(String.valueOf(cs.getString(21)));
            if (cs.getString(22) != null)
                attipIdempotence.setErrorCode(String.valueOf(cs.getString(22)));
            if (cs.getString(23) != null)
                attipIdempotence.setErrorDescription(String.valueOf(cs.getString(23)));

        } catch (Exception e) {
            LOGGER.error(ENVIRONMENT + "." + INSERTRESPONSE + " - Failed to execute: " + e.getMessage());
            // Failure path: code "2" and SOA-100006, with the description tagged INSERTRESPONSE
            // and carrying the exception message.
            attipIdempotence.setCode(String.valueOf(2));
            attipIdempotence.setErrorCode("SOA-100006");
            attipIdempotence.setErrorDescription(ENVIRONMENT + "." + INSERTRESPONSE + " - Failed to execute: " +
                                                 e.getMessage());
            e.printStackTrace();
            return attipIdempotenceDoc;
        } finally {
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return attipIdempotenceDoc;
    }

    /**
     * @description : This method retrieves error mapping information.
     * @param errorCode,
     *            sourceSystem, context.
     * @return faultDoc
     */
    public static XmlObject getErrorMappingV2(String errorCode, String sourceSystem, String context) {
        // Maps an error code from a source system, with an optional context, to a fault document
        // through getErrorMapping. Fault code "1" means errorCode or sourceSystem was null, and
        // "2" means an exception in the call block. Otherwise the fault code is output 4, falling
        // back to the input errorCode, and extErrorCode is set to the input errorCode.
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();

        // Building result structure
        FaultDocument faultDoc = FaultDocument.Factory.newInstance();
        // The fault element is added before validation, so early returns still carry a code and
        // detail.
        FaultType fault = faultDoc.addNewFault();

        // Checking on input data: sourceSystem needed on input
        if (errorCode == null || sourceSystem == null) {
            LOGGER.info("Failed to execute: input data error.");
            // Returning fault code
            fault.setCode("1");
            fault.setDetail(ENVIRONMENT + "." + GETERRORMAPPING + " - Validation exception on input parameters");
            return faultDoc;
        }
        try {
            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            // 10 placeholders: 3 inputs at positions 1-3 and 7 outputs at 4-10.
            cs =
                conn.prepareCall("{ call ATTIP_Core.getErrorMapping(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            cs.setString(1, errorCode);
            cs.setString(2, sourceSystem);
            // A null context is sent as SQL NULL.
            if (context != null)
                cs.setString(3, context);
            else
                cs.setNull(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.VARCHAR); // EXT_ERROR_CODE
            cs.registerOutParameter(5, Types.VARCHAR); // DESCRIPTION
            cs.registerOutParameter(6, Types.VARCHAR); // CONDITION
            cs.registerOutParameter(7, Types.VARCHAR); // TYPE
            cs.registerOutParameter(8, Types.NUMERIC); // ERROR
            cs.registerOutParameter(9, Types.VARCHAR); // Stored proc error Code
            cs.registerOutParameter(10, Types.VARCHAR);// Stored proc Error Desc
            // Call stored procedure
            cs.execute();
            // Populating fault object with values got from execution
            fault.setExtErrorCode(errorCode);
            if (cs.getString(5) != null)
                fault.setDescription(cs.getString(5).toString());
            if (cs.getString(7) != null) {
                // The TYPE text is looked up among the generated enumeration values of the fault
                // type before being set.
                fault.setType(FaultType.Type.Enum.forString(cs.getString(7).toString()));
            }
            // Example: with errorCode "E42" and output 4 NULL, the code is "E42"; with output 4
            // "ERR-9", the code is "ERR-9", while extErrorCode stays "E42" in both cases.
            if (cs.getString(4) != null) {
                fault.setCode(cs.getString(4).toString());
            } else {
                // Setting code = ExtErr
                fault.setCode(errorCode);
            }
            // The detail comes from the procedure's error description output; when that is NULL on
            // success, detail stays unset.
            if (cs.getString(10) != null)
                fault.setDetail(cs.getString(10).toString());
            // sourceSystem
            fault.setSourceSystem(sourceSystem);
        } catch (Exception e) {
            // Failure path: code "2", with the exception message in the detail; values copied into
            // the fault before the exception stay there.
            LOGGER.error(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute check duplicate." + e.getMessage());
            // Caso non identificato
            fault.setCode("2");
            fault
                 .setDetail(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute check duplicate. " + e.getMessage());
            e.printStackTrace();
            return faultDoc;
        } finally {
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return faultDoc;
    }

    /**
     * @description : This method retrieves error mapping information.
     * @param errorCode,
     *            sourceSystem, context.
     * @return faultDoc
     */
    public static XmlObject getErrorMapping(String errorCode, String sourceSystem, String context) {
        // Makes the same call with the same inputs as getErrorMappingV2 but fills the fault
        // differently. extErrorCode comes from output 4 when present. The code comes from output
        // 8, the NUMERIC error output read as a string, and falls back to the input errorCode.
        // Validation and failure codes are the same "1" and "2".
        Connection conn = null;
        InitialContext ctx = null;
        DataSource ds = null;
        CallableStatement cs = null;
        Config config = Config.getInstance();

        // Building result structure
        FaultDocument faultDoc = FaultDocument.Factory.newInstance();
        FaultType fault = faultDoc.addNewFault();

        // Checking on input data: sourceSystem needed on input
        if (errorCode == null || sourceSystem == null) {
            LOGGER.info("Failed to execute: input data error.");
            // Returning fault code
            fault.setCode("1");
            fault.setDetail(ENVIRONMENT + "." + GETERRORMAPPING + " - Validation exception on input parameters");
            return faultDoc;
        }
        try {
            ctx = new InitialContext();
            ds = (DataSource)ctx.lookup(config.getProperty("datasource"));
            conn = ds.getConnection();
            cs =
                conn.prepareCall("{ call ATTIP_Core.getErrorMapping(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            cs.setString(1, errorCode);
            cs.setString(2, sourceSystem);
            // A null context is bound as SQL NULL of type VARCHAR instead of being rejected.
            if (context != null)
                cs.setString(3, context);
            else
                cs.setNull(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.VARCHAR); // EXT_ERROR_CODE
            cs.registerOutParameter(5, Types.VARCHAR); // DESCRIPTION
            cs.registerOutParameter(6, Types.VARCHAR); // CONDITION
            cs.registerOutParameter(7, Types.VARCHAR); // TYPE
            cs.registerOutParameter(8, Types.NUMERIC); // ERROR
            cs.registerOutParameter(9, Types.VARCHAR); // Stored proc error Code
            cs.registerOutParameter(10, Types.VARCHAR);// Stored proc Error Desc
            // Call stored procedure
            cs.execute();
            // Populating fault object with values got from execution
            if (cs.getString(4) != null) {
                // Here output 4 feeds only extErrorCode, which stays unset when the output is
                // NULL.
                fault.setExtErrorCode(cs.getString(4).toString());
            }
            if (cs.getString(5) != null)
                fault.setDescription(cs.getString(5).toString());
            if (cs.getString(7) != null) {
                fault.setType(FaultType.Type.Enum.forString(cs.getString(7).toString()));
            }
            // Example: with errorCode "E42" and output 8 NULL, the code is "E42"; a non-null
            // output 8 replaces it with the driver's string form of that number.
            if (cs.getString(8) != null) {
                fault.setCode(cs.getString(8));
            } else {
                // Falling back to the input error code
                fault.setCode(errorCode);
            }
            if (cs.getString(10) != null)
                fault.setDetail(cs.getString(10).toString());
            // sourceSystem
            fault.setSourceSystem(sourceSystem);
        } catch (Exception e) {
            // Failure path: code "2", with the exception message in the detail; values copied
            // before the exception remain in the fault.
            LOGGER.error(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute check duplicate." + e.getMessage());
            // Caso non identificato
            fault.setCode("2");
            fault
                 .setDetail(ENVIRONMENT + "." + INSERTEVENT + " - Failed to execute check duplicate. " + e.getMessage());
            e.printStackTrace();
            return faultDoc;
        } finally {
            Closer.close(cs);
            Closer.close(conn);
            Closer.close(ctx);
        }
        return faultDoc;
    }

    /**
     * @description : This method retrieves HeaderType from generic AnyDocument object (forcing type change).
     * @param headerXml.
     * @return headerType
     */
    private static HeaderType getHeaderType(XmlObject headerXml) {
        // Returns the header held in the given XML, or null for null input, and callers treat null
        // as a missing header; the whole input is logged at info level first.
        LOGGER.info(ENVIRONMENT + "." + INSERTEVENT + " - getHeaderType: headerXml" + headerXml);
        if (headerXml != null) {
            // changeType re-views the same XML under the HeaderDocument schema type so the
            // generated getHeader accessor can be used; the cast relies on the returned object
            // being a HeaderDocument.
            HeaderDocument headerDoc = (HeaderDocument)headerXml.changeType(HeaderDocument.type);
            return headerDoc.getHeader();
        }
        return null;
    }

    /**
     * @description : This method converts a Clob to a String.
     * @param data.
     * @return data String value
     */
    private static String clobToString(Clob data) {
        // Reads the CLOB's character stream line by line and skips the first line. It concatenates
        // the remaining lines without separators, then cuts one leading and 15 trailing
        // characters. On SQLException or IOException the error is logged, and whatever was read up
        // to that point still goes through the trimming.
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            Reader reader = data.getCharacterStream();
            BufferedReader br = new BufferedReader(reader);
            // The first line is skipped
            line = br.readLine();
            // readLine strips line terminators and nothing is added between lines, so the lines
            // "ab" and "cd" become "abcd".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (SQLException e) {
            e.printStackTrace();
            LOGGER.error(ENVIRONMENT + "." + CLOBTOSTRING + " - Clob: " + data + "exception: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.error(ENVIRONMENT + "." + CLOBTOSTRING + " - Clob: " + data + "exception: " + e.getMessage());
        }
        // Return value: nothing is left of text shorter than the trimmed characters
        if (sb.length() < 16)
            return "";
        // Example: 20 collected characters at indexes 0-19 give substring(1, 5), the four
        // characters at indexes 1-4; exactly 16 characters give substring(1, 1), the empty string.
        return sb.toString().substring(1, sb.toString().length() - 15);
    }

}
