/*
 * Wraps calls to stored procedures in the ATTIP_Core database package that check message
 * duplicates and sequencing, record events and responses, look up event ids and map error codes.
 * Each database method reads the JNDI name of a DataSource from the "datasource" configuration
 * property, opens a connection, binds IN values (for four of them taken from a HeaderType built by
 * getHeaderType), runs one CallableStatement, and copies only non-null OUT values into a new
 * IdempotenceDocument or FaultDocument that it returns as an XmlObject. Failures are reported
 * inside the returned document rather than thrown: bad input gives code 3 (or "1" for the two
 * fault methods) and a caught exception gives code 2. Each database method closes its statement,
 * connection and naming context in a finally block, in that order. The remaining helpers trim a
 * returned CLOB, decode a base64 payload and sleep for a number of seconds.
 */
package tr.com.belmebex.attip.checkDuplicate;

import com.sun.xml.messaging.saaj.packaging.mime.MessagingException;
import com.sun.xml.messaging.saaj.packaging.mime.internet.MimeUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class AttipIdempotence {
	/**
	 * Class-wide log4j logger; getHeaderType logs each incoming header at info level and the
	 * database catch blocks log the exception message at error level.
	 */
	private static final Logger LOGGER = Logger.getLogger(AttipIdempotence.class);
	/**
	 * ENVIRONMENT is joined with CHECKDUPLICATE or CHECKSEEQUENCING only in the header-null log
	 * lines; the error descriptions written into the result documents spell the same dotted names
	 * out as literals.
	 */
	private static final String ENVIRONMENT = "aTTIP.OSB";
	private static final String CHECKDUPLICATE = "CHECKDUPLICATE";
	private static final String CHECKSEEQUENCING = "CHECKSEEQUENCING";
	private static final String UPDATESTATEONRESPONSE = "UPDATESTATEONRESPONSE";
	private static final String GETREQUESTIDCORRELATED = "GETREQUESTIDCORRELATED";
	private static final String INSERTEVENT= "INSERTEVENT";
	private static final String GETERRORMAPPING = "GETERRORMAPPING";
	private static final String INSERTRESPONSE = "INSERTRESPONSE";
	private static final String CLOBTOSTRING = "CLOBTOSTRING";
	private static final String GETENEVTIDS = "GETENEVTIDS";	
	
//	Return: IdempotenceType
	public static XmlObject checkDuplicate(XmlObject headerXml, 
	                                       String pxName, 
	                                       String direction) {
		// Runs ATTIP_Core.CheckDuplicate for one message header and returns the request id,
		// creation time, state, retries and outcome codes that the procedure reports. These three
		// references are declared outside the try so the finally block can close whichever were
		// opened; when an earlier step throws, the later ones stay null.
		Connection conn = null;
		InitialContext ctx = null;
		DataSource ds = null;
		CallableStatement cs = null;
		
		Config config = Config.getInstance();
		// The header is converted before it is validated, so a null headerXml gives a null header
		// and the early return below, with code 3 and no database access.
		HeaderType header = getHeaderType(headerXml);
		// The result document is created first so that every exit path, including the validation
		// and exception returns, hands back a document that already has an Idempotence element.
		IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
		IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
		
		// Only the header as a whole is checked here. Fields such as SenderURI, BusinessID or
		// MessageID are dereferenced inside the try, so a missing one raises NullPointerException
		// and comes back as code 2, not 3.
		if (header == null) {
			LOGGER.info("Failed to execute check duplicate: input data error.");
			// The header is always null at this point, so this log line ends in the text null.
			LOGGER.info(ENVIRONMENT + "." + CHECKDUPLICATE + " - Header: " + header );		
			attipIdempotence.setCode(String.valueOf(3));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription("aTTIP.OSB.CHECKDUPLICATE - Validation exception on Custom Message: header null");
			return attipIdempotenceDoc; 
		}	
		
		try {
			// get the datasource
			ctx = new InitialContext();
			// The DataSource is looked up again on every call. A name that is not bound throws a
			// NamingException, which the catch below turns into code 2.
			ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
			conn = ds.getConnection();
			// Nineteen placeholders: 1 to 12 are IN values from the header and the arguments, 13
			// to 19 are OUT values registered below. Any change to the setString and
			// registerOutParameter indexes must keep this count and order in step with the
			// procedure.
			cs = conn.prepareCall("{ call ATTIP_Core.CheckDuplicate(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
			// Initializing the parameters
			cs.setString(1, header.getSenderURI().toString()); // aSourceSystem
			cs.setString(2, header.getDestinationURI().toString()); // aDestSystem
			// An absent correlation id is sent as an empty string; pxName and direction below are
			// handled the same way when null.
			if (header.getCorrelationID() == null) {
				cs.setString(3, ""); // aCorrelationId
			} else {
				cs.setString(3, header.getCorrelationID().toString()); // aCorrelationId
			}
			cs.setString(4, header.getBusinessID().toString()); // aBusinessId
			cs.setString(5, header.getConversationID().toString()); // aConversationId
			cs.setString(6, header.getRequestID().toString()); // aSourceRequestId
			cs.setString(7, header.getMessageID().toString()); // aTTIPMessageId
			cs.setString(8, header.getService().toString()); // aService
			if (pxName == null){
				cs.setString(9, ""); // aPxName
			}else{
				cs.setString(9, pxName.toString()); // aPxName
			}
			if (direction == null){
				cs.setString(10, ""); // aDirection
			}else {
				cs.setString(10, direction.toString()); // aDirection	
			}
			// A missing header version is sent as the literal "0".
			if (header.getVersion() == null) {
				cs.setString(11, "0"); // aVersion
			} else {
				cs.setString(11, header.getVersion()); // aVersion
			}
			// Clob value to be inserted in a tip_evt 
			StringBuffer sb = new StringBuffer(500000);
			// The buffer is presized to 500000 characters. When MsgSpecificProperties is absent
			// nothing is appended and parameter 12 is the empty string.
			String clobValue = "";
			if (header.getMsgSpecificProperties() != null) {
				// toString on an XMLBeans element gives its XML text, so the properties reach the
				// procedure as an XML fragment.
				sb.append(header.getMsgSpecificProperties().toString());
				clobValue = sb.toString();
			} 
			cs.setString(12, clobValue);
			// Every OUT slot needs a registered SQL type before execute; reading an unregistered
			// slot afterwards fails.
			cs.registerOutParameter(13, Types.VARCHAR); // aTTIPRequestId
			cs.registerOutParameter(14, Types.TIMESTAMP); // dTimestamp_created
			cs.registerOutParameter(15, Types.NUMERIC); // aState
			cs.registerOutParameter(16, Types.NUMERIC); // aRetries 
			cs.registerOutParameter(17, Types.NUMERIC); // aCode 
			cs.registerOutParameter(18, Types.VARCHAR); // aErrorCode
			cs.registerOutParameter(19, Types.VARCHAR); // aErrorDescription
			cs.execute();
			// getting the outcomes in bean
			if (cs.getString(13) != null) {
				attipIdempotence.setAttipRequestID(cs.getString(13));
			}
			// Each OUT value is tested with getString first, so an SQL NULL leaves the matching
			// element unset. For the timestamp, a non-null string means getTimestamp also returns
			// a value, and its milliseconds fill a Calendar in the default time zone.
			if (cs.getString(14) != null) {
				Calendar created = Calendar.getInstance();
				created.setTimeInMillis(cs.getTimestamp(14).getTime());
				attipIdempotence.setTimeStampCreated(created);
			}
			// getString is the null test because getInt returns 0 for SQL NULL; without it a NULL
			// state would be written as "0". A state of 5 is written as the text "5".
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
				attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));				
			}
		} catch (Exception e) {
			// Any exception from lookup, connection, binding, execute or reading the results lands
			// here. Fields already copied into the document stay, while code, error code and
			// description are replaced with code 2, SOA-100006 and the exception message.
			LOGGER.error("aTTIP.OSB.CHECKDUPLICATE - Failed to execute: " + e.getMessage());
			attipIdempotence.setCode(String.valueOf(2));
			attipIdempotence.setErrorCode("SOA-100006");
			attipIdempotence.setErrorDescription("aTTIP.OSB.CHECKDUPLICATE - Failed to execute: " + e.getMessage());
			e.printStackTrace();
			// The return value is fixed here, but the finally block still closes the resources
			// before the method exits.
			return attipIdempotenceDoc;
		} finally {
			// Closed in reverse order of opening: statement, then connection, then naming context.
			Closer.close(cs);
			Closer.close(conn);
			Closer.close(ctx);
		}
		// Reached only after a successful execute; code and error fields then come only from the
		// procedure and stay unset if it returned NULL for them.
		return attipIdempotenceDoc;
	}
	
	//	Return: IdempotenceType
		public static XmlObject checkSequencing(XmlObject headerXml, 
		                                        String pxName, 
		                                        String direction) 
			{
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			// Same validation, binding and result copying as checkDuplicate; only the procedure
			// (CheckSequencing) and the log and error texts differ.
			HeaderType header = getHeaderType(headerXml);
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
			
			if (header == null) {
				LOGGER.info("Failed to execute check sequencing: input data error.");
				LOGGER.info(ENVIRONMENT + "." + CHECKSEEQUENCING + " - Header: " + header );		
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.CHECKSEEQUENCING - Validation exception on Custom Message: header null");
				return attipIdempotenceDoc; 
			}	
			
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// The nineteen slots are laid out as in checkDuplicate: twelve IN values, then
				// seven OUT values at 13 to 19.
				cs = conn.prepareCall("{ call ATTIP_Core.CheckSequencing(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, header.getSenderURI().toString()); // aSourceSystem
				cs.setString(2, header.getDestinationURI().toString()); // aDestSystem			
				// Empty string for a missing correlation id, as for a null pxName or direction
				// below.
				if (header.getCorrelationID() == null){
					cs.setString(3, "");
				}else{
					cs.setString(3, header.getCorrelationID().toString()); // aCorrelationId
				}
				cs.setString(4, header.getBusinessID().toString()); // aBusinessId
				cs.setString(5, header.getConversationID().toString()); // aConversationId
				cs.setString(6, header.getRequestID().toString()); // aSourceRequestId
				cs.setString(7, header.getMessageID().toString()); // aTTIPMessageId
				cs.setString(8, header.getService().toString()); // aService
				if (pxName == null){
					cs.setString(9, ""); // aPxName
				}else{
					cs.setString(9, pxName.toString()); // aPxName		
				}
				if (direction == null){
					cs.setString(10, ""); // aDirection
				}else{
					cs.setString(10, direction.toString()); // aDirection	
				}
				if (header.getVersion() == null) {
					cs.setString(11, "0"); // aVersion
				} else {
					cs.setString(11, header.getVersion()); // aVersion
				}
				// Clob value to be inserted in a tip_evt 
				StringBuffer sb = new StringBuffer(500000);
				// Stays empty when the header carries no MsgSpecificProperties.
				String clobValue = "";
				if (header.getMsgSpecificProperties() != null) {
					sb.append(header.getMsgSpecificProperties().toString());
					clobValue = sb.toString();
				} 
				cs.setString(12, clobValue);
				cs.registerOutParameter(13, Types.VARCHAR); // aTTIPRequestId
				cs.registerOutParameter(14, Types.TIMESTAMP); // dTimestamp_created
				cs.registerOutParameter(15, Types.NUMERIC); // aState
				cs.registerOutParameter(16, Types.NUMERIC); // aRetries 
				cs.registerOutParameter(17, Types.NUMERIC); // aCode 
				cs.registerOutParameter(18, Types.VARCHAR); // aErrorCode
				cs.registerOutParameter(19, Types.VARCHAR); // aErrorDescription 
				cs.execute();
				// getting the outcomes in bean
				if (cs.getString(13) != null) {
					attipIdempotence.setAttipRequestID(cs.getString(13));
				}
				if (cs.getString(14) != null) {
					Calendar created = Calendar.getInstance();
					created.setTimeInMillis(cs.getTimestamp(14).getTime());
					attipIdempotence.setTimeStampCreated(created);
				}
				if (cs.getString(15) != null) {
					attipIdempotence.setState(String.valueOf(cs.getInt(15)));
				}
				// Retries is NUMERIC; the getString guard keeps a NULL from becoming "0".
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
					attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));				
				}
			} catch (Exception e) {
				// A NullPointerException from a missing header field also ends here and is
				// reported as code 2 with SOA-100006.
				LOGGER.error("aTTIP.OSB.CHECKSEEQUENCING - Failed to execute: " + e.getMessage());
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.CHECKSEEQUENCING - Failed to execute: " + e.getMessage());
				e.printStackTrace();
				return attipIdempotenceDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return attipIdempotenceDoc;
		}	
// 		Sleeping method
		public static int mySleep(int num) {
			// Converts seconds to milliseconds, so 3 becomes 3000. A num above 2147483 overflows
			// int; a negative product makes Thread.sleep throw IllegalArgumentException, which
			// this method does not catch.
			int millis = num*1000;
			try {		
				Thread.sleep(millis);
				// Returns the milliseconds requested, so num 0 returns 0 at once.
				return millis;
				}
			catch(InterruptedException ie) {
				// An interrupt ends the sleep early and is reported only as the value 1.
				// Thread.sleep clears the thread's interrupted status when it throws, and it is
				// not set again here.
				return 1;				
				}
			}	
						
//		Return: IdempotenceType
		public static XmlObject UpdateStatusOnResponse(String aTTIPRequestId, int status) {
			// Runs ATTIP_Core.UpdateStatusOnResponse for one internal request id and status, and
			// returns the record's creation and update times, source system, correlation id,
			// request id, service and outcome codes.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
			
			// Only the request id is validated; status is a primitive int and is passed through
			// unchecked.
			if (aTTIPRequestId == null) {
				LOGGER.info("Failed to execute: input data error.");
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.UPDATESTATEONRESPONSE - Validation exception on input: input data null");
				return attipIdempotenceDoc; 
			}	
			
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Eleven placeholders: 1 and 2 are IN (request id and status), 3 to 11 are OUT.
				cs = conn.prepareCall("{ call ATTIP_Core.UpdateStatusOnResponse(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, aTTIPRequestId); // aTTIPRequestId
				// setInt binds the status as a number rather than text, unlike the string slots
				// elsewhere in this class.
				cs.setInt(2, status); // aStatus
				cs.registerOutParameter(3, Types.TIMESTAMP); // dTimestamp_created
				cs.registerOutParameter(4, Types.TIMESTAMP); // dTimestamp_updated
				cs.registerOutParameter(5, Types.VARCHAR); // aSourceSystem
				cs.registerOutParameter(6, Types.VARCHAR); // aCorrelationId
				cs.registerOutParameter(7, Types.VARCHAR); // aSourceRequestId
				cs.registerOutParameter(8, Types.VARCHAR); // aService
				cs.registerOutParameter(9, Types.NUMERIC); // aCode
				cs.registerOutParameter(10, Types.VARCHAR); // aErrorCode
				cs.registerOutParameter(11, Types.VARCHAR); // aErrorDescription
				cs.execute();
				// getting the outcomes in bean
				if (cs.getTimestamp(3) != null) {
					// Here the timestamps are null-tested with getTimestamp itself, which returns
					// null for SQL NULL, and read a second time to fill a default-zone Calendar.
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
				// Code is NUMERIC; the getString guard keeps getInt from turning a NULL into "0".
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
				// Code 2 and SOA-100006 replace whatever code fields were set before the failure.
				LOGGER.error("aTTIP.OSB.UPDATESTATEONRESPONSE - Failed to execute:" + e.getMessage());
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.UPDATESTATEONRESPONSE - Failed to execute: " + e.getMessage());
				e.printStackTrace();
				return attipIdempotenceDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return attipIdempotenceDoc;
		}	
		

//		Return: IdempotenceType
		public static XmlObject getRequestIDCorrelated(String requestId, String aTTIPRequestId) {
			// Runs ATTIP_Core.GetRequestIDCorrelated and returns the ids, correlation id, state,
			// proxy name, service, version and outcome codes the procedure returns.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
			
			// Only aTTIPRequestId is validated; requestId may be null and is bound as given.
			if (aTTIPRequestId == null) {
				LOGGER.info("Failed to execute: input data error.");
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.GETREQUESTIDCORRELATED - Validation exception on input: input data null");
				return attipIdempotenceDoc; 
			}	
			
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Ten placeholders, all registered as OUT; 1 and 2 are also bound with input
				// values.
				cs = conn.prepareCall("{ call ATTIP_Core.GetRequestIDCorrelated(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, requestId); // aRequestId 
				cs.setString(2, aTTIPRequestId); // aATTIPRequestId
				// Binding slots 1 and 2 with setString and also registering them as OUT makes them
				// IN OUT: the procedure receives both ids, and the values it hands back in those
				// slots are the ones copied into the result.
				cs.registerOutParameter(1, Types.VARCHAR); // aRequestId
				cs.registerOutParameter(2, Types.VARCHAR); // aTTIPRequestId
				cs.registerOutParameter(3, Types.VARCHAR); // aCorrelationId
				// State is registered as VARCHAR here, so it is copied as text, unlike the NUMERIC
				// state that checkDuplicate reads through getInt.
				cs.registerOutParameter(4, Types.VARCHAR); // aState
				cs.registerOutParameter(5, Types.VARCHAR); // aPxName
				cs.registerOutParameter(6, Types.VARCHAR); // aService
				cs.registerOutParameter(7, Types.VARCHAR); // aVersion
				cs.registerOutParameter(8, Types.NUMERIC); // aCode
				cs.registerOutParameter(9, Types.VARCHAR); // aErrorCode
				cs.registerOutParameter(10, Types.VARCHAR); // aErrorDescription
				cs.execute();
				// getting the outcomes in bean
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
					attipIdempotence.setState(cs.getString(4).toString());
				}
				if (cs.getString(5) != null) {
					attipIdempotence.setPxName(cs.getString(5).toString());
				}						
				if (cs.getString(6) != null) {
					attipIdempotence.setService(cs.getString(6).toString());
				}
				if (cs.getString(7) != null) {
					attipIdempotence.setVersion(cs.getString(7).toString());
				}
				if (cs.getString(8) != null) {
					// Code is NUMERIC and read through getInt only after the getString null test,
					// so 0 becomes "0" and NULL leaves the code unset.
					attipIdempotence.setCode(String.valueOf(cs.getInt(8)));
				}
				if (cs.getString(9) != null) {
					attipIdempotence.setErrorCode(cs.getString(9).toString());
				}
				if (cs.getString(10) != null) {
					attipIdempotence.setErrorDescription(cs.getString(10).toString());				
				}				
					
			} catch (Exception e) {
				LOGGER.error("aTTIP.OSB.UPDATESTATEONRESPONSE - Failed to execute." + e.getMessage());
				// Fields already copied from the procedure stay in the document; code and error
				// fields are replaced.
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.GETREQUESTIDCORRELATED - Failed to execute. " + e.getMessage());
				e.printStackTrace();
				return attipIdempotenceDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return attipIdempotenceDoc;
		}
		
		
//		Return: IdempotenceType
		public static XmlObject insertEvent (XmlObject headerXml, 
		                                     String pxName, 
		                                     String direction) {
			// Runs ATTIP_Core.InsertEvent with the same header-driven nineteen-slot call as
			// checkDuplicate and returns the same set of outcome fields.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			// A null header returns code 3 before any database work, as in checkDuplicate.
			HeaderType header = getHeaderType(headerXml);
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
			
			if (header == null) {
				LOGGER.info("Failed to execute: input data error.");
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.INSERTEVENT - Validation exception on Custom Message: header null");
				return attipIdempotenceDoc; 
			}	
			
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Same slot layout as checkDuplicate: twelve IN values, then OUT values at 13 to
				// 19.
				cs = conn.prepareCall("{ call ATTIP_Core.InsertEvent(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, header.getSenderURI().toString()); // aSourceSystem
				cs.setString(2, header.getDestinationURI().toString()); // aDestSystem
				if (header.getCorrelationID() == null) {
					cs.setString(3, ""); // aCorrelationId
				}else {
					cs.setString(3, header.getCorrelationID().toString()); // aCorrelationId
				}
				cs.setString(4, header.getBusinessID().toString()); // aBusinessId
				cs.setString(5, header.getConversationID().toString()); // aConversationId
				cs.setString(6, header.getRequestID().toString()); // aSourceRequestId
				cs.setString(7, header.getMessageID().toString()); // aTTIPMessageId
				cs.setString(8, header.getService().toString()); // aService			
				if (pxName == null){
					// Unlike checkDuplicate and checkSequencing, a null pxName is stored as
					// "unknown" rather than an empty string; direction below follows the same
					// rule.
					cs.setString(9, "unknown"); // aPxName
				}else{
					cs.setString(9, pxName.toString()); // aPxName		
				}					
				if (direction == null){
					cs.setString(10, "unknown"); // aDirection
				}else{
					cs.setString(10, direction.toString()); // aDirection	
				}
				if (header.getVersion() == null) {
					// A missing version is sent as "0".
					cs.setString(11, "0"); // aVersion
				} else {
					cs.setString(11, header.getVersion()); // aVersion
				} 
				// Clob value to be inserted in a tip_evt 
				StringBuffer sb = new StringBuffer(500000);
				String clobValue = "";
				if (header.getMsgSpecificProperties() != null) {
					sb.append(header.getMsgSpecificProperties().toString());
					clobValue = sb.toString();
				}
				// Empty unless the header carries MsgSpecificProperties, whose XML text is used.
				cs.setString(12, clobValue);
				cs.registerOutParameter(13, Types.VARCHAR); // aTTIPRequestId
				cs.registerOutParameter(14, Types.TIMESTAMP); // dTimestamp_created
				cs.registerOutParameter(15, Types.NUMERIC); // aState
				cs.registerOutParameter(16, Types.NUMERIC); // aRetries 
				cs.registerOutParameter(17, Types.NUMERIC); // aCode 
				cs.registerOutParameter(18, Types.VARCHAR); // aErrorCode
				cs.registerOutParameter(19, Types.VARCHAR); // aErrorDescription 
				cs.execute();
				// getting the outcomes in bean
				if (cs.getString(13) != null) {
					attipIdempotence.setAttipRequestID(cs.getString(13));
				}
				if (cs.getString(14) != null) {
					Calendar created = Calendar.getInstance();
					created.setTimeInMillis(cs.getTimestamp(14).getTime());
					attipIdempotence.setTimeStampCreated(created);
				}
				if (cs.getString(15) != null) {
					// State and retries are NUMERIC and null-guarded through getString before
					// getInt.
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
					attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));				
				}
			} catch (Exception e) {
				// A missing required header field ends here as a NullPointerException and is
				// reported as code 2.
				LOGGER.error("aTTIP.OSB.INSERTEVENT - Failed to execute: " + e.getMessage());
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.INSERTEVENT - Failed to execute: " + e.getMessage());
				e.printStackTrace();
				return attipIdempotenceDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return attipIdempotenceDoc;
		}		
		
		
//		Return: IdempotenceType
		public static XmlObject insertResponse(XmlObject headerXml, String direction) 
			{
			// Runs ATTIP_Core.InsertResponse for a response header and returns the stored event's
			// creation time, state, systems, ids, proxy name, service, version, properties and
			// outcome codes.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			// A null header returns code 3 before any database work.
			HeaderType header = getHeaderType(headerXml);
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();		
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();
			
			if (header == null) {
				LOGGER.info("Failed to execute: input data error.");
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.INSERTRESPONSE - Validation exception on Custom Message: header null");
				return attipIdempotenceDoc; 
			}	
			
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Twenty-four placeholders: 1 to 9 are IN, 10 to 24 are OUT. Unlike the event
				// methods, the request id is slot 1, and no pxName, service or version is sent.
				cs = conn.prepareCall("{ call ATTIP_Core.InsertResponse(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, header.getRequestID().toString()); //aRequestId
				// Because the request id leads, each header field sits one slot later than in
				// insertEvent.
				cs.setString(2, header.getSenderURI().toString()); //aSourceSystem
				cs.setString(3, header.getDestinationURI().toString()); //aDestSystem
				if (header.getCorrelationID() == null) {
					cs.setString(4, ""); //aCorrelationId
				}else {
					cs.setString(4, header.getCorrelationID().toString()); //aCorrelationId
				}
				cs.setString(5, header.getBusinessID().toString()); //aBusinessId
				cs.setString(6, header.getConversationID().toString()); //aConversationId
				cs.setString(7, header.getMessageID().toString()); //aTTIPMessageId
				// As in insertEvent, a null direction is stored as "unknown".
				if (direction == null){
					cs.setString(8, "unknown"); //aDirection
				}else{
					cs.setString(8, direction.toString()); //aDirection
				}
				// Properties XML, or an empty string when absent, fills slot 9.
				StringBuffer sb = new StringBuffer(500000);
				String clobValue = "";
				if (header.getMsgSpecificProperties() != null) {
					sb.append(header.getMsgSpecificProperties().toString());
					clobValue = sb.toString();
				} 
				cs.setString(9, clobValue); // aClobValue
				// All fifteen OUT slots from 10 to 24 must be registered before execute, in the
				// types the procedure returns.
				cs.registerOutParameter(10, Types.TIMESTAMP); // dTimestamp_created
				cs.registerOutParameter(11, Types.NUMERIC); // aState
				cs.registerOutParameter(12, Types.VARCHAR); // aSourceSystem(table tip_evt)
				cs.registerOutParameter(13, Types.VARCHAR); // aDestSystem
				cs.registerOutParameter(14, Types.VARCHAR); // aSourceRequestId
				cs.registerOutParameter(15, Types.VARCHAR); // aCorrelationId
				cs.registerOutParameter(16, Types.VARCHAR); // aConversationId				
				cs.registerOutParameter(17, Types.VARCHAR);
				cs.registerOutParameter(18, Types.VARCHAR); // aPxName
				cs.registerOutParameter(19, Types.VARCHAR); // aService				
				cs.registerOutParameter(20, Types.VARCHAR); // aVersion
				// The CLOB text goes through clobToString, which trims it.
				cs.registerOutParameter(21, Types.CLOB); // aProperties (CLOB)
				cs.registerOutParameter(22, Types.NUMERIC); // aCode
				cs.registerOutParameter(23, Types.VARCHAR); // aErrorCode
				cs.registerOutParameter(24, Types.VARCHAR); // aErrorDescription
				cs.execute();
				// getting the outcomes in bean
				if (cs.getString(10) != null) {
					// The timestamp in slot 10 is tested with getString and read with getTimestamp
					// into a default-zone Calendar.
					Calendar created = Calendar.getInstance();
					created.setTimeInMillis(cs.getTimestamp(10).getTime());
					attipIdempotence.setTimeStampCreated(created);
				}
				if (cs.getString(11) != null) {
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
				if (cs.getString(16) != null) {
					attipIdempotence.setConversationID(String.valueOf(cs.getString(16)));
				}							
				if (cs.getString(18) != null) {
					attipIdempotence.setPxName(String.valueOf(cs.getString(18)));
				}
				if (cs.getString(19) != null) {
					attipIdempotence.setService(String.valueOf(cs.getString(19)));
				}
				if (cs.getString(20) != null) {
					attipIdempotence.setVersion(cs.getString(20).toString());
				}
				// getClob is called once as the null test and again to read. clobToString discards
				// the CLOB's first line, so properties that fit on a single line come back as an
				// empty string.
				if (cs.getClob(21) != null) {
					attipIdempotence.setProperties(clobToString(cs.getClob(21)));
				}
				if (cs.getString(22) != null) {
					// Code is read with getString here, not getInt, so it is the text the driver
					// produces for the NUMERIC value.
					attipIdempotence.setCode(String.valueOf(cs.getString(22)));
				}
				if (cs.getString(23) != null) {
					attipIdempotence.setErrorCode(String.valueOf(cs.getString(23)));
				}
				if (cs.getString(24) != null) {
					attipIdempotence.setErrorDescription(String.valueOf(cs.getString(24)));				
				}
			} catch (Exception e) {
				LOGGER.error("aTTIP.OSB.INSERTRESPONSE - Failed to execute: " + e.getMessage());
				// Code 2 and SOA-100006 replace the outcome fields; values copied before the
				// failure remain.
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.INSERTRESPONSE - Failed to execute: " + e.getMessage());
				e.printStackTrace();
				return attipIdempotenceDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return attipIdempotenceDoc;
		}		
		
		
		
	//	Return: FaultType
		public static XmlObject getErrorMappingV2(String errorCode, String sourceSystem, String context) {
			// Maps an external error code through ATTIP_Core.getErrorMapping and returns a
			// FaultDocument. The codes written here are strings: "1" for missing input, "2" for an
			// exception, otherwise the mapped or original code.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			FaultDocument faultDoc = FaultDocument.Factory.newInstance();		
			FaultType fault = faultDoc.addNewFault();
			
			// Missing input gives code "1".
			if (errorCode == null || sourceSystem == null) {
				LOGGER.info("Failed to execute: input data error.");
				fault.setCode("1");
				fault.setDetail("aTTIP.OSB.GETERRORMAPPING - Validation exception on input parameters");
				return faultDoc; 
			}	
			
	
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Ten placeholders: 1 to 3 are IN (source error code, source system, context), 4
				// to 10 are OUT. getErrorMapping calls the same procedure but reads different OUT
				// slots.
				cs = conn.prepareCall("{ call ATTIP_Core.getErrorMapping(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, errorCode); //aSrcErrorCode
				cs.setString(2, sourceSystem); //aSrcSystem
				// A null context is sent as SQL NULL.
				if (context != null) {
					cs.setString(3, context); //aContext 
				} else {
					cs.setNull(3, Types.VARCHAR); //aContext
				}
				cs.registerOutParameter(4, Types.VARCHAR); // aDestErrorCodeV = NVL(r_mapping.DEST_ERROR_CODE, aSrcErrorCodeV),
				cs.registerOutParameter(5, Types.VARCHAR); // aDescriptionV = r_mapping.DESCRIPTION,
				cs.registerOutParameter(6, Types.VARCHAR);
				cs.registerOutParameter(7, Types.VARCHAR); // aTypeV = r_mapping.TYPE,
				cs.registerOutParameter(8, Types.NUMERIC); // aCodeV = c, ritorna value di aSqlCodeV
				cs.registerOutParameter(9, Types.VARCHAR); // aErrorCodeV = r_mapping.ERROR_CODE, aSrcErrorCode
				cs.registerOutParameter(10, Types.VARCHAR); // aErrorDetailV = SQLERRM,
				
				cs.execute();
				// This version always reports the caller's errorCode as the external code,
				// whatever the procedure returns.
				fault.setExtErrorCode(errorCode);
				if (cs.getString(5) != null) {
					fault.setDescription(cs.getString(5).toString());
				}
				if (cs.getString(7) != null) {
					// The type text is converted with the generated enum's forString, and the type
					// is set only when slot 7 is not NULL.
					fault.setType(FaultType.Type.Enum.forString(cs.getString(7).toString()));
				}				
				// The mapped code from slot 4 wins. When it is NULL the caller's errorCode is
				// used, so an input code E1 with no mapping comes back as code E1.
				if (cs.getString(4) != null) {
				  fault.setCode(cs.getString(4).toString());
				} else {
					fault.setCode(errorCode);
				}			
				if (cs.getString(10) != null) {
				  fault.setDetail(cs.getString(10).toString());
				}
				// sourceSystem is echoed back only on success; the exception path leaves it unset.
				fault.setSourceSystem(sourceSystem);
			} catch (Exception e) {
				LOGGER.error("aTTIP.OSB.INSERTEVENT - Failed to execute check duplicate." + e.getMessage());
				// Code "2" and the exception message replace any code and detail set before the
				// failure; description and type already set stay.
				fault.setCode("2");
				fault.setDetail("aTTIP.OSB.INSERTEVENT - Failed to execute check duplicate. " + e.getMessage());
				e.printStackTrace();
				return faultDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return faultDoc;
		}		
		
		
		
		
	//	Return: FaultType
		public static XmlObject getErrorMapping(String errorCode, String sourceSystem, String context) {
			// Maps an error code through the same procedure as getErrorMappingV2, with the same
			// inputs, validation and exception handling.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			FaultDocument faultDoc = FaultDocument.Factory.newInstance();		
			// Differs from getErrorMappingV2 only in which OUT slots feed the external code and
			// the code.
			FaultType fault = faultDoc.addNewFault();
			
			if (errorCode == null || sourceSystem == null) {
				LOGGER.info("Failed to execute: input data error.");
				fault.setCode("1");
				fault.setDetail("aTTIP.OSB.GETERRORMAPPING - Validation exception on input parameters");
				return faultDoc; 
			}	
			
	
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				cs = conn.prepareCall("{ call ATTIP_Core.getErrorMapping(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, errorCode); //aSrcErrorCode
				cs.setString(2, sourceSystem); //aSrcSystem
				if (context != null) {
					cs.setString(3, context); //aContext 
				} else {
					cs.setNull(3, Types.VARCHAR); //aContext
				}
				cs.registerOutParameter(4, Types.VARCHAR); // aDestErrorCodeV = NVL(r_mapping.ERROR_CODE, aSrcErrorCodeV),
				cs.registerOutParameter(5, Types.VARCHAR); // aDescriptionV = r_mapping.DESCRIPTION,
				cs.registerOutParameter(6, Types.VARCHAR);
				cs.registerOutParameter(7, Types.VARCHAR); // aTypeV = r_mapping.TYPE,
				cs.registerOutParameter(8, Types.NUMERIC); // aCodeV = c, ritorna value di aSqlCodeV
				cs.registerOutParameter(9, Types.VARCHAR); // aErrorCodeV = r_mapping.ERROR_CODE, aSrcErrorCode
				cs.registerOutParameter(10, Types.VARCHAR); // aErrorDetailV = SQLERRM,				
				cs.execute();
				
				if (cs.getString(4) != null) {
					// Here the external code comes from OUT slot 4 and is left unset when that
					// slot is NULL.
					fault.setExtErrorCode(cs.getString(4).toString());
				}
								
				if (cs.getString(5) != null) {
					fault.setDescription(cs.getString(5).toString());
				}
				
				if (cs.getString(7) != null) {
					fault.setType(FaultType.Type.Enum.forString(cs.getString(7).toString()));
				}
				
				if (cs.getString(8) != null) {
					// Code is the NUMERIC slot 8 read as text, falling back to the caller's
					// errorCode when NULL.
					fault.setCode(cs.getString(8));
				} else {
					fault.setCode(errorCode);
				}
								
				if (cs.getString(10) != null) {
				  fault.setDetail(cs.getString(10).toString());
				}
				// Set only on success, as in getErrorMappingV2.
				fault.setSourceSystem(sourceSystem);
				
			} catch (Exception e) {
				LOGGER.error("aTTIP.OSB.INSERTEVENT - Failed to execute check duplicate." + e.getMessage());
				fault.setCode("2");
				fault.setDetail("aTTIP.OSB.INSERTEVENT - Failed to execute check duplicate. " + e.getMessage());
				e.printStackTrace();
				return faultDoc;
			} finally {
				Closer.close(cs);
				Closer.close(conn);
				Closer.close(ctx);
			}
			return faultDoc;
		}			
		
		
		
// 		Return: IdempotenceType		
		public static XmlObject GetIdsEvent(String businessID, 
											String conversationID, 
											String senderURI, 
											String destinationURI, 
											String direction,
											String ext_field) {
			// Runs ATTIP_Core.GetIdsEvent with six search values and returns the ids, service,
			// state, internal request id, proxy name and outcome codes of the event the procedure
			// reports.
			Connection conn = null;
			InitialContext ctx = null;
			DataSource ds = null;
			CallableStatement cs = null;
			
			Config config = Config.getInstance();
			IdempotenceDocument attipIdempotenceDoc = IdempotenceDocument.Factory.newInstance();
			IdempotenceType attipIdempotence = attipIdempotenceDoc.addNewIdempotence();				
			
			// A call is rejected only when all six values are empty. A null value is not empty: it
			// fails in the try below and is returned as code 2.
			if ("".equals(businessID) && "".equals(conversationID) && "".equals(senderURI) && "".equals(destinationURI) && 
				"".equals(direction) && "".equals(ext_field)   ) {
				LOGGER.info("Failed to execute: input data error.");
				attipIdempotence.setCode(String.valueOf(3));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.GETENEVTIDS - Validation exception input parameters");
				return attipIdempotenceDoc; 
			}	
			try {
				// get the datasource
				ctx = new InitialContext();
				ds = (DataSource) ctx.lookup(config.getProperty("datasource"));
				conn = ds.getConnection();
				// Nineteen placeholders: 1 to 6 are the IN search values, 7 to 19 are OUT.
				cs = conn.prepareCall("{ call ATTIP_Core.GetIdsEvent(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				// Initializing the parameters
				cs.setString(1, businessID.toString()); //aBusinessId
				// The check above lets the call through when any single argument is non-empty, so
				// the others may still be empty strings here; they are bound as given.
				cs.setString(2, conversationID.toString());  //aConversationId
				cs.setString(3, senderURI.toString()); // aSrcSystem
				cs.setString(4, destinationURI.toString()); // aDestSystem
				cs.setString(5, direction.toString()); // aDirection
				cs.setString(6, ext_field.toString()); // aExtField
				cs.registerOutParameter(7, Types.VARCHAR); // aBusinessId
				cs.registerOutParameter(8, Types.VARCHAR); // aConversationId
				cs.registerOutParameter(9, Types.VARCHAR); // aTTIPMessageId
				cs.registerOutParameter(10, Types.VARCHAR); // aSourceRequestId
				cs.registerOutParameter(11, Types.VARCHAR); // aCorrelationId
				cs.registerOutParameter(12, Types.VARCHAR);
				cs.registerOutParameter(13, Types.VARCHAR); // aService
				cs.registerOutParameter(14, Types.VARCHAR); // aState
				cs.registerOutParameter(15, Types.VARCHAR); // aTTIPRequestId
				cs.registerOutParameter(16, Types.VARCHAR); // aPxName
				// Every OUT slot in this call, state and code included, is registered as VARCHAR,
				// so all are copied as text without numeric conversion.
				cs.registerOutParameter(17, Types.VARCHAR); // aCodeOUT
				cs.registerOutParameter(18, Types.VARCHAR); // aErrorCodeOUT
				cs.registerOutParameter(19, Types.VARCHAR); // aErrorDescription OUT
				cs.execute();
				if (cs.getString(7) != null) {
					attipIdempotence.setBusinessID(String.valueOf(cs.getString(7)));
				}
				if (cs.getString(8) != null) {
					attipIdempotence.setConversationID(String.valueOf(cs.getString(8)));
				}
				if (cs.getString(9) != null) {
					attipIdempotence.setMessageID(String.valueOf(cs.getString(9)));
				}
				if (cs.getString(10) != null) {
					attipIdempotence.setRequestID(String.valueOf(cs.getString(10)));
				}			
				if (cs.getString(11) != null) {
					attipIdempotence.setCorrelationID(String.valueOf(cs.getString(11)));
				}
				if (cs.getString(13) != null) {
					attipIdempotence.setService(String.valueOf(cs.getString(13)));
				}									
				if (cs.getString(14) != null) {
					attipIdempotence.setState(String.valueOf(cs.getString(14)));
				}
				if (cs.getString(15) != null) {
					attipIdempotence.setAttipRequestID(String.valueOf(cs.getString(15)));
				}						
				if (cs.getString(16) != null) {
					attipIdempotence.setPxName(String.valueOf(cs.getString(16)));
				}
				if (cs.getString(17) != null) {
					// The getString null test keeps a NULL code from being written as the text
					// "null" by String.valueOf.
					attipIdempotence.setCode(String.valueOf(cs.getString(17)));
				}
				if (cs.getString(18) != null) {
					attipIdempotence.setErrorCode(String.valueOf(cs.getString(18)));
				}
				if (cs.getString(19) != null) {
					attipIdempotence.setErrorDescription(String.valueOf(cs.getString(19)));				
				}				
			} catch (Exception e) {
				LOGGER.error("aTTIP.OSB.GETENEVTIDS - Failed to execute: " + e.getMessage());
				// Code 2 and SOA-100006 replace the outcome fields; ids copied before the failure
				// remain.
				attipIdempotence.setCode(String.valueOf(2));
				attipIdempotence.setErrorCode("SOA-100006");
				attipIdempotence.setErrorDescription("aTTIP.OSB.GETENEVTIDS - Failed to execute: " + e.getMessage());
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
		 * Views the incoming XML as a HeaderDocument through XMLBeans changeType and returns its
		 * Header element. A null argument gives null, which each calling method turns into its
		 * code 3 reply. The whole header XML is logged at info level on each call, under the
		 * INSERTEVENT tag whichever method called it.
		 */
		private static HeaderType getHeaderType(XmlObject headerXml) {
			LOGGER.info("aTTIP.OSB.INSERTEVENT - getHeaderType: headerXml" + headerXml);	
			if (headerXml != null) {
				return ((HeaderDocument) headerXml.changeType(HeaderDocument.type)).getHeader();
			} 
				return null;
			}	

		/**
		 * Reads the CLOB as characters line by line, drops the first line and joins the rest with
		 * no separator; lines "x", "ab", "cd" give "abcd". A SQLException or IOException is
		 * logged, and whatever was joined before it is still trimmed and returned.
		 */
		private static String clobToString(Clob data)  {
			StringBuilder sb = new StringBuilder();
			try {
				Reader reader = data.getCharacterStream();
				BufferedReader br = new BufferedReader(reader);
				String line = br.readLine(); // first line is skipped
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
			} catch (SQLException e) {
				e.printStackTrace();
				LOGGER.error("aTTIP.OSB.CLOBTOSTRING - Clob: " + data + "exception: " + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.error("aTTIP.OSB.CLOBTOSTRING - Clob: " + data + "exception: " + e.getMessage());
			}
			// The returned text drops the first and the last 15 characters of the joined lines.
			// For example, 40 joined characters keep indexes 1 to 24, so 24 characters. Joined
			// text shorter than 16 characters gives an empty string.
			if (sb.length() < 16) {
				return "";
			}
			return sb.toString()
					.substring(1, sb.toString().length() - 15); // i caratteri indicano gli eventuali spazi vuoti nel
																// messaggio di properties, in caso ce ne siano di piu'
																// e' necessario modificare i caratteri del substring
		}
		
		/**
		 * Decodes base64 text with the SAAJ MimeUtility decoder and returns the bytes as a String
		 * in the platform default charset. A MessagingException or IOException is printed and null
		 * is returned; a null argument throws NullPointerException from getBytes, which is not
		 * caught.
		 */
		public static String decodeBase64payload(String base64){
			String vRet = null;
			try {
				// Base64 text is plain ASCII, so any ASCII-compatible default charset gives the
				// same bytes.
				byte[] b = base64.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				InputStream b64is = MimeUtility.decode(bais, "base64");
				// Base64 yields at most three bytes for every four input characters, so a buffer
				// as long as the input always holds the output; 8 characters decode to at most 6
				// bytes.
				byte[] tmp = new byte[b.length];
				// Reads until the stream ends (-1) or the buffer is full (0).
				int n = 0;
				int r;
				while ((r = b64is.read(tmp, n, tmp.length - n)) > 0) {
					n += r;
				}
				// Only the n bytes actually read are copied, so the String carries no zero bytes
				// from the unused tail of tmp.
				byte[] res = new byte[n];
				System.arraycopy(tmp, 0, res, 0, n);
				vRet = new String(res);
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			}
			return vRet;
			 
		}
		


}
