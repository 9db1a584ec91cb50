/*
 * Static helpers record and look up message state for idempotence through stored procedures in the
 * ATTIP_Core database package, and return the outcome as XMLBeans documents. Each public method
 * follows the same path: it validates its input, looks up a DataSource under the JNDI name held in
 * the Config property "datasource", and opens a connection and callable statement. It then binds
 * the inputs by position, registers the outputs, executes, and copies each non-null output into a
 * new Idempotence or Fault document. Nothing is kept between calls apart from the static logger,
 * and each call opens and closes its own naming context, connection and statement. Database
 * failures are caught and come back as a document carrying a failure code rather than as an
 * exception.
 */
package tr.com.belmebex.attip.checkDuplicate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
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
 * Holds no instance state; every member is static, so the methods can be called in any order and
 * from several threads without sharing anything but the logger and the Config singleton.
 */
public class AttipIdempotence {

	private static final Logger LOGGER = Logger
			.getLogger(AttipIdempotence.class);
	/**
	 * Prefix of every log line and error description built below, followed by "." and one of the
	 * operation names, for example "aTTIP.OSB.CHECKDUPLICATE - Failed to execute: <exception
	 * message>".
	 */
	private static final String ENVIRONMENT = "aTTIP.OSB";

	/**
	 * Operation names appended after the prefix so a logged error or returned description shows
	 * which procedure call produced it.
	 */
	private static final String CHECKDUPLICATE = "CHECKDUPLICATE";
	private static final String UPDATESTATEONRESPONSE = "UPDATESTATEONRESPONSE";
	private static final String GETREQUESTIDCORRELATED = "GETREQUESTIDCORRELATED";
	private static final String INSERTEVENT = "INSERTEVENT";
	private static final String GETERRORMAPPING = "GETERRORMAPPING";
	private static final String INSERTRESPONSE = "INSERTRESPONSE";

	/**
	 * Sends header fields plus pxName and direction to the CheckDuplicate procedure and returns an
	 * Idempotence document with the ATTIP request id, creation time, state, retries and the
	 * procedure's own code and error text. A null pxName or direction makes the toString call
	 * inside the try throw, which ends as code 2.
	 */
	public static XmlObject checkDuplicate(XmlObject headerXml, String pxName, String direction) {
		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;
		Config config = Config.getInstance();

		// Writes the raw header to standard output; getHeaderType also logs it at info level.
		System.out.println(headerXml);
		HeaderType header = getHeaderType(headerXml);

		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
		IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();

		// The header check runs before the try, so on this path no context or connection exists
		// and the finally block never runs. Code 3 is what this method uses for invalid input; the
		// appended header prints as "null".
		if (header == null) {
			// header null, error
			LOGGER.info(
					"Failed to execute check duplicate: input data error.");
			LOGGER.info(new StringBuilder(ENVIRONMENT).append(".").append(CHECKDUPLICATE).append(" - Header: ").append(header).toString());
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(ENVIRONMENT)
					.append(".").append(CHECKDUPLICATE).append(
							" - Validation exception on Custom Message: header null").toString());
			return attipIdempotenceDoc;
		}

		try {

			ctx = new InitialContext();
			// A missing JNDI binding or a non-DataSource object here throws, and the catch below
			// turns it into code 2.
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();
			
			// Nineteen placeholders: positions 1 to 12 are inputs and 13 to 19 are outputs, so the
			// indexes set and registered below must follow the procedure's parameter order
			// exactly.
			cs = conn.prepareCall("{ call ATTIP_Core.CheckDuplicate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			// Each header field is converted with toString, so a field that is absent gives a
			// NullPointerException, caught below as code 2.
			cs.setString(1, header.getSenderURI().toString());
			cs.setString(2, header.getDestinationURI().toString());
			cs.setString(3, header.getCorrelationID().toString());
			cs.setString(4, header.getBusinessID().toString());
			cs.setString(5, header.getConversationID().toString());
			cs.setString(6, header.getRequestID().toString());
			cs.setString(7, header.getMessageID().toString());
			cs.setString(8, header.getService().toString());
			cs.setString(9, pxName.toString());
			cs.setString(10, direction.toString());
			cs.setInt(11, Integer.valueOf(header.getVersion()));

			// The 500000 capacity only reserves buffer space; the value bound at position 12 is
			// the string form of the message-specific properties, sent as a plain string.
			StringBuffer sb = new StringBuffer(500000);
			sb.append(header.getMsgSpecificProperties().toString());
			String clobValue = sb.toString();
			cs.setString(12, clobValue);

			// Output types must be registered before execute; the getters below read only these
			// registered positions.
			cs.registerOutParameter(13, java.sql.Types.VARCHAR);
			cs.registerOutParameter(14, java.sql.Types.TIMESTAMP);
			cs.registerOutParameter(15, java.sql.Types.NUMERIC);
			cs.registerOutParameter(16, java.sql.Types.NUMERIC);
			cs.registerOutParameter(17, java.sql.Types.NUMERIC);
			cs.registerOutParameter(18, java.sql.Types.VARCHAR);
			cs.registerOutParameter(19, java.sql.Types.VARCHAR);

			cs.execute();

			// Outputs are copied only when not SQL NULL, so a field the procedure leaves empty
			// stays unset in the returned document.
			if (cs.getString(13) != null) {
				attipIdempotence.setAttipRequestID(cs.getString(13));
			}
			if (cs.getString(14) != null) {
				Calendar created = Calendar.getInstance();
				created.setTimeInMillis(cs.getTimestamp(14).getTime());
				attipIdempotence.setTimeStampCreated(created);
			}

			// NUMERIC outputs are tested with getString first because getInt returns 0 for SQL
			// NULL, which could not be told apart from a real 0 state.
			if (cs.getString(15) != null) {
				attipIdempotence.setState(String.valueOf(cs.getInt(15)));
			}

			if (cs.getString(16) != null) {
				attipIdempotence.setRetries(String.valueOf(cs.getInt(16)));
			}

			if (cs.getString(17) != null) {
				attipIdempotence.setCode(String.valueOf(cs.getInt(17)));
			}
			if (cs.getString(18) != null) {
				attipIdempotence.setErrorCode(String.valueOf(cs.getString(18)));
			}
			if (cs.getString(19) != null) {
				attipIdempotence.setErrorDescription(String.valueOf(cs
						.getString(19)));
			}

		} catch (Exception e) {
			// Any exception from lookup, connection, binding or execute lands here; the document
			// gets code 2, the fixed error code and the exception message, and outputs already
			// copied stay in it.
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(CHECKDUPLICATE).append(
							" - Failed to execute: ").append(e.getMessage())
					.toString());
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(
					ENVIRONMENT).append(".").append(CHECKDUPLICATE).append(
							" - Failed to execute: ").append(e.getMessage())
							.toString());
			e.printStackTrace();
			// The finally block still closes the statement, connection and context before this
			// return takes effect.
			return attipIdempotenceDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}
		// Reached after finally has closed everything; the document may still carry a non-zero
		// code set by the procedure itself through position 17.
		return attipIdempotenceDoc;
	}
	

	// updateStatusOnResponse
	public static XmlObject UpdateStatusOnResponse(String aTTIPRequestId,int status) {

		// Sends an ATTIP request id and a new status to UpdateStatusOnResponse and returns the
		// stored record's created and updated timestamps, source system, correlation id, request
		// id, service and the procedure's code and error text.
		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;

		Config config = Config.getInstance();

		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
		IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();

		// Only the request id is checked; status is a primitive int and cannot be null.
		if (aTTIPRequestId == null) {
			// requestId null, error
			LOGGER.info(
					"Failed to execute: input data error.");
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(ENVIRONMENT)
					.append(".").append(UPDATESTATEONRESPONSE).append(
							" - Validation exception on input: input data null").toString());
			return attipIdempotenceDoc;
		}

		try {

			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();

			cs = conn.prepareCall(
					"{ call ATTIP_Core.UpdateStatusOnResponse(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			// Two inputs at positions 1 and 2; positions 3 to 11 are all outputs.
			cs.setString(1, aTTIPRequestId);
			cs.setInt(2, status);

			cs.registerOutParameter(3, java.sql.Types.TIMESTAMP);
			cs.registerOutParameter(4, java.sql.Types.TIMESTAMP);
			cs.registerOutParameter(5, java.sql.Types.VARCHAR);
			cs.registerOutParameter(6, java.sql.Types.VARCHAR);
			cs.registerOutParameter(7, java.sql.Types.VARCHAR);
			cs.registerOutParameter(8, java.sql.Types.VARCHAR);
			cs.registerOutParameter(9, java.sql.Types.NUMERIC);
			cs.registerOutParameter(10, java.sql.Types.VARCHAR);
			cs.registerOutParameter(11, java.sql.Types.VARCHAR);

			cs.execute();

			// TIMESTAMP outputs are null-tested with getTimestamp here and converted to a Calendar
			// through epoch milliseconds.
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
			if (cs.getString(5) != null) {
				attipIdempotence.setSrcSystem(cs.getString(5));
			}
			if (cs.getString(6) != null) {
				attipIdempotence.setCorrelationID(cs.getString(6));
			}
			if (cs.getString(7) != null) {
				attipIdempotence.setRequestID(cs.getString(7));
			}
			if (cs.getString(8) != null) {
				attipIdempotence.setService(cs.getString(8));
			}
			// Position 9 is NUMERIC, so it is null-tested as a string before getInt, keeping SQL
			// NULL apart from 0.
			if (cs.getString(9) != null) {
				attipIdempotence.setCode(String.valueOf(cs.getInt(9)));
			}
			if (cs.getString(10) != null) {
				attipIdempotence.setErrorCode(cs.getString(10));
			}
			if (cs.getString(11) != null) {
				attipIdempotence.setErrorDescription(cs.getString(11));
			}

		} catch (Exception e) {
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(UPDATESTATEONRESPONSE).append(
							" - Failed to execute:").append(e.getMessage())
					.toString());
			// Failures get code 2 with the fixed error code; the message is appended to the
			// description.
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(
					ENVIRONMENT).append(".").append(UPDATESTATEONRESPONSE).append(
							" - Failed to execute: ").append(e.getMessage())
							.toString());
			e.printStackTrace();
			return attipIdempotenceDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}

		return attipIdempotenceDoc;
	}
	
	/**
	 * Looks up the record that correlates a request id with an ATTIP request id through
	 * GetRequestIDCorrelated and returns request ids, correlation id, state, pxName, service,
	 * version and the procedure's code and error text. Only aTTIPRequestId is validated; requestId
	 * may be null and is bound as given.
	 */
	public static XmlObject getRequestIDCorrelated(String requestId, String aTTIPRequestId) {

		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;

		Config config = Config.getInstance();

		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory
				.newInstance();
		IdempotenceType attipIdempotence = attipIdempotenceDoc
				.addNewIdempotence();

		if (aTTIPRequestId == null) {
			// attipRequestId null, error
			LOGGER.info(
					"Failed to execute: input data error.");
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(ENVIRONMENT).append(".").append(GETREQUESTIDCORRELATED).append(
					" - Validation exception on input: input data null").toString());
			return attipIdempotenceDoc;
		}

		try {

			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();

			cs = conn.prepareCall(
					"{ call ATTIP_Core.GetRequestIDCorrelated(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			// Both inputs are also registered as outputs below, so the document gets the
			// procedure's values for them, not necessarily the ones passed in.
			cs.setString(1, requestId);
			cs.setString(2, aTTIPRequestId);

			// Positions 1 and 2 are both set and registered, so they act as IN OUT parameters. The
			// values read back below are the ones the procedure wrote.
			cs.registerOutParameter(1, java.sql.Types.VARCHAR);
			cs.registerOutParameter(2, java.sql.Types.VARCHAR);
			cs.registerOutParameter(3, java.sql.Types.VARCHAR);
			cs.registerOutParameter(4, java.sql.Types.VARCHAR);
			cs.registerOutParameter(5, java.sql.Types.VARCHAR);
			cs.registerOutParameter(6, java.sql.Types.VARCHAR);
			cs.registerOutParameter(7, java.sql.Types.VARCHAR);
			cs.registerOutParameter(8, java.sql.Types.NUMERIC);
			cs.registerOutParameter(9, java.sql.Types.VARCHAR);
			cs.registerOutParameter(10, java.sql.Types.VARCHAR);

			cs.execute();

			if (cs.getString(1) != null) {
				attipIdempotence.setRequestID(cs.getString(1).toString());
			}
			
			if (cs.getString(2) != null) {
				attipIdempotence.setAttipRequestID(cs.getString(2).toString());
			}
			
			if (cs.getString(3) != null) {
				attipIdempotence.setCorrelationID(cs.getString(3).toString());
			}
			
			if (cs.getString(4) != null) {
				// State is copied as the text the driver returns for position 4, not through
				// getInt as in checkDuplicate.
				attipIdempotence.setState(cs.getString(4).toString());
			}

			if (cs.getString(5) != null) {
				attipIdempotence.setPxName(cs.getString(5).toString());
			}
			
			if (cs.getString(6) != null) {
				attipIdempotence.setService(cs.getString(6).toString());
			}
		
			if (cs.getString(7) != null) {
				// Version text is parsed with Integer.valueOf, so "3" gives 3, while non-numeric
				// text throws NumberFormatException and the whole call ends as code 2.
				attipIdempotence.setVersion(Integer.valueOf(cs.getString(7).toString()));
			}

			if (cs.getString(8) != null) {
				// Position 8 is NUMERIC; the getString test keeps SQL NULL from becoming code 0.
				attipIdempotence.setCode(String.valueOf(cs.getInt(8)));			
			}

			if (cs.getString(9) != null) {
				attipIdempotence.setErrorCode(cs.getString(9).toString());
			}

			if (cs.getString(10) != null) {
				attipIdempotence.setErrorDescription(cs.getString(10)
						.toString());
			}

		} catch (Exception e) {
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(UPDATESTATEONRESPONSE).append(
							" - Failed to execute.").append(e.getMessage())
					.toString());
			// Failures get code 2; the description is prefixed with GETREQUESTIDCORRELATED and
			// ends with the exception message.
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(ENVIRONMENT)
					.append(".").append(GETREQUESTIDCORRELATED).append(
							" - Failed to execute. ").append(e.getMessage())
							.toString());
			e.printStackTrace();
			return attipIdempotenceDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}

		return attipIdempotenceDoc;
	}

	/**
	 * Records an event through the InsertEvent procedure, with the same nineteen positions and
	 * output handling as checkDuplicate: twelve inputs taken from the header, pxName and
	 * direction, and seven outputs. A change to one procedure's signature has to be mirrored in
	 * the other method separately.
	 */
	public static XmlObject insertEvent(XmlObject headerXml, String pxName, String direction) {
		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;
		Config config = Config.getInstance();

		HeaderType header = getHeaderType(headerXml);

		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
		IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();

		// A null header returns code 3 before any resource is opened.
		if (header == null) {
			// header null, error
			LOGGER.info(
					"Failed to execute: input data error.");
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(
					new StringBuilder(ENVIRONMENT).append(".").append(INSERTEVENT).append(
							" - Validation exception on Custom Message: header null").toString());
			return attipIdempotenceDoc;
		}

		try {

			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();

			cs = conn.prepareCall(
					"{ call ATTIP_Core.InsertEvent(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			cs.setString(1, header.getSenderURI().toString());
			cs.setString(2, header.getDestinationURI().toString());
			cs.setString(3, header.getCorrelationID().toString());
			cs.setString(4, header.getBusinessID().toString());
			cs.setString(5, header.getConversationID().toString());
			cs.setString(6, header.getRequestID().toString());
			cs.setString(7, header.getMessageID().toString());
			cs.setString(8, header.getService().toString());
			cs.setString(9, pxName.toString());
			cs.setString(10, direction.toString());
			// Version occupies position 11 as an int between the string inputs and the properties
			// at position 12.
			cs.setInt(11, Integer.valueOf(header.getVersion()));

			// Same as checkDuplicate: the capacity only reserves space, and the bound value is the
			// properties' string form.
			StringBuffer sb = new StringBuffer(500000);
			sb.append(header.getMsgSpecificProperties().toString());
			String clobValue = sb.toString();
			cs.setString(12, clobValue);

			cs.registerOutParameter(13, java.sql.Types.VARCHAR);
			cs.registerOutParameter(14, java.sql.Types.TIMESTAMP);
			cs.registerOutParameter(15, java.sql.Types.NUMERIC);
			cs.registerOutParameter(16, java.sql.Types.NUMERIC);
			cs.registerOutParameter(17, java.sql.Types.NUMERIC);
			cs.registerOutParameter(18, java.sql.Types.VARCHAR);
			cs.registerOutParameter(19, java.sql.Types.VARCHAR);

			cs.execute();

			if (cs.getString(13) != null) {
				attipIdempotence.setAttipRequestID(cs.getString(13));
			}
			// The TIMESTAMP output is null-tested with getString, then read with getTimestamp for
			// the Calendar.
			if (cs.getString(14) != null) {
				Calendar created = Calendar.getInstance();
				created.setTimeInMillis(cs.getTimestamp(14).getTime());
				attipIdempotence.setTimeStampCreated(created);
			}
			// NUMERIC outputs 15 to 17 are null-tested as strings so SQL NULL is not mistaken for
			// 0.
			if (cs.getString(15) != null) {
				attipIdempotence.setState(String.valueOf(cs.getInt(15)));
			}
			if (cs.getString(16) != null) {
				attipIdempotence.setRetries(String.valueOf(cs.getInt(16)));
			}
			if (cs.getString(17) != null) {
				attipIdempotence.setCode(String.valueOf(cs.getInt(17)));
			}
			if (cs.getString(18) != null) {
				attipIdempotence.setErrorCode(String.valueOf(cs.getString(18)));
			}
			if (cs.getString(19) != null) {
				attipIdempotence.setErrorDescription(String.valueOf(cs
						.getString(19)));
			}

		} catch (Exception e) {
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(INSERTEVENT).append(
							" - Failed to execute: ").append(e.getMessage())
					.toString());
			// Failures get code 2 and the fixed error code, as in the other methods.
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(
					ENVIRONMENT).append(".").append(INSERTEVENT).append(
							" - Failed to execute: ").append(e.getMessage())
							.toString());
			e.printStackTrace();
			return attipIdempotenceDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}
		return attipIdempotenceDoc;
	}
	
	/**
	 * Stores a response through the InsertResponse procedure with nine inputs and fourteen
	 * outputs, returning the stored record's timestamp, state, systems, ids, pxName, service,
	 * version, properties text and the procedure's code and error text. Unlike checkDuplicate, no
	 * pxName, service or version is sent.
	 */
	public static XmlObject insertResponse(XmlObject headerXml, String direction) {
		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;
		Config config = Config.getInstance();

		HeaderType header = getHeaderType(headerXml);

		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
		IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();

		if (header == null) {
			// header null, error
			LOGGER.info(
					"Failed to execute: input data error.");
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(
					new StringBuilder(ENVIRONMENT).append(".").append(INSERTRESPONSE).append(
							" - Validation exception on Custom Message: header null").toString());
			return attipIdempotenceDoc;
		}

		try {

			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();

			cs = conn.prepareCall(
					"{ call ATTIP_Core.InsertResponse(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			// The request id comes first here, and the order differs from checkDuplicate and
			// insertEvent, so indexes cannot be copied between the methods.
			cs.setString(1, header.getRequestID().toString());
			cs.setString(2, header.getSenderURI().toString());
			cs.setString(3, header.getDestinationURI().toString());
			cs.setString(4, header.getCorrelationID().toString());
			cs.setString(5, header.getBusinessID().toString());
			cs.setString(6, header.getConversationID().toString());
			cs.setString(7, header.getMessageID().toString());
			cs.setString(8, direction.toString());
			
			StringBuffer sb = new StringBuffer(500000);
			sb.append(header.getMsgSpecificProperties().toString());
			String clobValue = sb.toString();
			// The properties string goes to position 9, directly after direction.
			cs.setString(9, clobValue);
			
			cs.registerOutParameter(10, java.sql.Types.TIMESTAMP);
			cs.registerOutParameter(11, java.sql.Types.NUMERIC);

			cs.registerOutParameter(12, java.sql.Types.VARCHAR);
			cs.registerOutParameter(13, java.sql.Types.VARCHAR);
			cs.registerOutParameter(14, java.sql.Types.VARCHAR);	
			cs.registerOutParameter(15, java.sql.Types.VARCHAR);
			cs.registerOutParameter(16, java.sql.Types.VARCHAR);
			cs.registerOutParameter(17, java.sql.Types.VARCHAR);
			cs.registerOutParameter(18, java.sql.Types.VARCHAR);
			cs.registerOutParameter(19, java.sql.Types.VARCHAR);
			
			// The one CLOB output, read with getClob below and turned into text by clobToString.
			cs.registerOutParameter(20, java.sql.Types.CLOB);
			
			cs.registerOutParameter(21, java.sql.Types.NUMERIC);
			cs.registerOutParameter(22, java.sql.Types.VARCHAR);
			cs.registerOutParameter(23, java.sql.Types.VARCHAR);
			
			cs.execute();

			// The TIMESTAMP output is null-tested with getString before being read as a Timestamp.
			if (cs.getString(10) != null) {
				Calendar created = Calendar.getInstance();
				created.setTimeInMillis(cs.getTimestamp(10).getTime());
				attipIdempotence.setTimeStampCreated(created);
			}
			if (cs.getString(11) != null) {
				// State goes through getInt after the null test, so it is stored as its integer
				// text, for example "1".
				attipIdempotence.setState(String.valueOf(cs.getInt(11)));
			}
			if (cs.getString(12) != null) {
				attipIdempotence.setSrcSystem(String.valueOf(cs.getString(12)));
			}
			if (cs.getString(13) != null) {
				attipIdempotence.setDestSystem(String.valueOf(cs.getString(13)));
			}
			if (cs.getString(14) != null) {
				attipIdempotence.setRequestID(String.valueOf(cs.getString(14)));
			}
			if (cs.getString(15) != null) {
				attipIdempotence.setCorrelationID(String.valueOf(cs.getString(15)));
			}
			if (cs.getString(17) != null) {
				attipIdempotence.setPxName(String.valueOf(cs.getString(17)));
			}
			if (cs.getString(18) != null) {
				attipIdempotence.setService(String.valueOf(cs.getString(18)));
			}
			if (cs.getString(19) != null) {
				// Version text is parsed with Integer.valueOf; non-numeric text throws and the
				// call ends as code 2.
				attipIdempotence.setVersion(Integer.valueOf(cs.getString(19).toString()));
			}
			
			if (cs.getClob(20) != null) {
				// clobToString trims the CLOB text before it is stored as the properties.
				attipIdempotence.setProperties(clobToString(cs.getClob(20)));
			}
			if (cs.getString(21) != null) {
				// The code is copied as the driver's string form of the NUMERIC value, not through
				// getInt as in the other methods.
				attipIdempotence.setCode(String.valueOf(cs.getString(21)));
			}
			if (cs.getString(22) != null) {
				attipIdempotence.setErrorCode(String.valueOf(cs.getString(22)));
			}
			if (cs.getString(23) != null) {
				attipIdempotence.setErrorDescription(String.valueOf(cs.getString(23)));
			}

		} catch (Exception e) {
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(INSERTRESPONSE).append(
							" - Failed to execute: ").append(e.getMessage())
					.toString());
			// Failures get code 2 and the fixed error code, prefixed with INSERTRESPONSE.
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription(new StringBuilder(
					ENVIRONMENT).append(".").append(INSERTRESPONSE).append(
							" - Failed to execute: ").append(e.getMessage())
							.toString());
			e.printStackTrace();
			return attipIdempotenceDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}
		return attipIdempotenceDoc;
	}

	/**
	 * Maps an error code from a source system, with an optional context, through getErrorMapping
	 * and returns a Fault document with the external error code, description, type, code and
	 * detail. Validation uses code "1" and a caught failure uses code "2".
	 */
	public static XmlObject getErrorMapping(String errorCode, String sourceSystem, String context) {

		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;
		Config config = Config.getInstance();

		FaultDocument faultDoc = FaultDocument.Factory.newInstance();
		FaultType fault = faultDoc.addNewFault();

		// errorCode or sourceSystem null
		if (errorCode == null || sourceSystem == null) {

			LOGGER.info("Failed to execute: input data error.");

			// Code "1" marks missing errorCode or sourceSystem; no connection is opened and no
			// source system is set on the fault.
			fault.setCode("1");
			fault.setDetail(new StringBuilder(ENVIRONMENT).append(".")
					.append(GETERRORMAPPING).append(
							" - Validation exception on input parameters")
					.toString());
			return faultDoc;
		}

		try {

			ctx = new InitialContext();
			ds = (DataSource) ctx.lookup(config
					.getProperty("datasource"));
			conn = ds.getConnection();

			cs = conn.prepareCall(
					"{ call ATTIP_Core.getErrorMapping(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");

			// set in params
			cs.setString(1, errorCode);
			cs.setString(2, sourceSystem);
			// A null context is sent as SQL NULL.
			if (context != null) {
				cs.setString(3, context);
			} else {
				cs.setNull(3, java.sql.Types.VARCHAR);
			}

			// set out params
			cs.registerOutParameter(4, java.sql.Types.VARCHAR);
			cs.registerOutParameter(5, java.sql.Types.VARCHAR);
			cs.registerOutParameter(6, java.sql.Types.VARCHAR);
			cs.registerOutParameter(7, java.sql.Types.VARCHAR);
			cs.registerOutParameter(8, java.sql.Types.NUMERIC);
			cs.registerOutParameter(9, java.sql.Types.VARCHAR);
			cs.registerOutParameter(10, java.sql.Types.VARCHAR);

			cs.execute();

			// syserrorcode
			if (cs.getString(4) != null) {
				// Only outputs 4, 5, 7, 8 and 10 are copied into the fault.
				fault.setExtErrorCode(cs.getString(4).toString());
			}
			// descrizione errore
			if (cs.getString(5) != null) {
				fault.setDescription(cs.getString(5).toString());
			}
			// type
			if (cs.getString(7) != null) {
				// The type text is turned into the schema's enumeration value by forString, so it
				// has to match one of that enumeration's strings.
				fault.setType(FaultType.Type.Enum.forString(cs.getString(7).toString()));
			}

			// code
			if (cs.getString(8) != null) {
				// When the procedure returns no code, the caller's code is kept: errorCode "E1"
				// with a null position 8 gives a fault with code "E1".
				fault.setCode(cs.getString(8));
			} else {
				// se non ho ritornato un nuovo codice lascio il precedente
				fault.setCode(errorCode);
			}

			// set detail
			if (cs.getString(10) != null) {
				fault.setDetail(cs.getString(10).toString());
			}

			// set del sourceSystem per il quale faccio il mapping dell'errore
			fault.setSourceSystem(sourceSystem);

		} catch (Exception e) {
			LOGGER.info(
					new StringBuilder(ENVIRONMENT).append(".").append(INSERTEVENT).append(
							" - Failed to execute check duplicate.").append(
									e.getMessage()).toString());
			// On failure the fault gets code "2" and a detail with the exception message; the
			// source system is left unset on this path.
			fault.setCode("2");
			fault.setDetail(new StringBuilder(ENVIRONMENT).append(".").append(
					INSERTEVENT).append(
							" - Failed to execute check duplicate. ").append(
									e.getMessage()).toString());
			e.printStackTrace();
			return faultDoc;
		} finally {
			// close connection
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}
		return faultDoc;
	}
	
	/**
	 * Logs the incoming XML and returns its Header element, or null when the XML itself is null.
	 */
	private static HeaderType getHeaderType(XmlObject headerXml) {
		LOGGER.info(
				new StringBuilder(ENVIRONMENT).append(".").append(INSERTEVENT).append(
						" - getHeaderType: headerXml").append(
								headerXml).toString());
		if (headerXml != null) {
			// changeType reinterprets the same XML as a HeaderDocument so getHeader can read the
			// header element from it.
			return ((HeaderDocument) headerXml
					.changeType(HeaderDocument.type)).getHeader();
		}
		// A null result here is what makes the public callers return code 3.
		return null;
	}
	
	/**
	 * Reads a CLOB through a character stream, joins the lines the loop reads and trims the joined
	 * text. Read errors are swallowed, so the text gathered before the error is what gets trimmed.
	 */
	private static String clobToString(Clob data) {
		StringBuilder sb = new StringBuilder();
		try {
			Reader reader = data.getCharacterStream();
			BufferedReader br = new BufferedReader(reader);

			String line = br.readLine();
			// readLine strips line terminators, so lines join with no separator: "ab" and "cd"
			// become "abcd".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (SQLException | IOException e) {
		}
		// Drops the first character and the last 15 characters of the joined text. Text shorter
		// than 16 characters gives an empty string. For example, 20 characters keep indexes 1 to
		// 4, which is 4 characters.
		if (sb.length() < 16) {
			return "";
		}
		return sb.toString().substring(1, sb.toString().length() - 15);
	}
	
	/**
	 * Replaces every literal occurrence of oldStr with newStr using String.replace, with no
	 * regular expressions, so replace("a.b.a", "a", "x") gives "x.b.x". A null source throws
	 * NullPointerException.
	 */
	public static String replace(String source, String oldStr, String newStr) {
		return source.replace(oldStr, newStr);
	}

}
