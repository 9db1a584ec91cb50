/*
 * Exercises AttipIdempotence against the ATTIP_Core procedures, including sequencing by business
 * id and event lookup, and checks each returned IdempotenceType or FaultType. Tests build headers
 * from the sample file with Attip.header and make fresh ids with Attip.unique. The steps inside a
 * test run in order, because later calls use rows and attipRequestIDs that earlier calls created.
 * Codes are strings: "0" is success, "1" is a repeat, a wait or nothing found, and "2" is a header
 * missing a required element.
 */
package tr.com.belmebex.attip.checkDuplicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tr.com.belmebex.attip.testing.Attip;
import tr.com.caldetra.aTTIP.common.commonType.x10.FaultType;
import tr.com.caldetra.aTTIP.common.x10.FaultDocument;
import tr.com.caldetra.aTTIP.idemPotence.IdempotenceDocument;
import tr.com.caldetra.aTTIP.idemPotenceType.IdempotenceType;

/** Each database call as the bus makes it: JNDI, then the ATTIP_Core procedures on MariaDB. */
class DatabaseTest {

    @BeforeAll
    static void loadProcedures() throws Exception {
        // Runs once before all tests. Both scripts run in the order given, each split at lines
        // ending in //, through the DataSource that the code under test looks up.
        Attip.load("stubs/sql/ATTIP_Core.sql", "stubs/sql/ATTIP_Core_002.sql");
    }

    private static IdempotenceType idempotence(XmlObject result) {
        return ((IdempotenceDocument) result).getIdempotence();
    }

    private static FaultType fault(XmlObject result) {
        return ((FaultDocument) result).getFault();
    }

    /**
     * Registers a request for process "px" in direction "IN". Arguments are name-value pairs, so
     * newRequest("requestID", id) changes one element and keeps the rest of the sample header.
     */
    private static IdempotenceType newRequest(String... headerNamesAndValues) throws Exception {
        return idempotence(AttipIdempotence.checkDuplicate(Attip.header(headerNamesAndValues), "px", "IN"));
    }

    @Test
    void checkDuplicateRegistersANewRequestAndFindsItsRepeat() throws Exception {
        // A UUID suffix stops a row left by an earlier run from turning this first call into a
        // repeat.
        String requestId = Attip.unique("REQ");
        IdempotenceType first = newRequest("requestID", requestId);
        assertEquals("0", first.getCode());
        assertEquals("0", first.getState());
        assertEquals("0", first.getRetries());
        assertNotNull(first.getTimeStampCreated());

        // The same requestID is found this time, not inserted: code is "1", retries goes from 0 to
        // 1, and the attipRequestID is the first one.
        IdempotenceType repeat = newRequest("requestID", requestId);
        assertEquals("1", repeat.getCode());
        assertEquals("1", repeat.getRetries());
        assertEquals(first.getAttipRequestID(), repeat.getAttipRequestID());
    }

    @Test
    void insertEventAlwaysRegistersANewEvent() throws Exception {
        XmlObject header = Attip.header("requestID", Attip.unique("REQ"));
        // Null process and direction are accepted. The same header sent twice gives two distinct
        // attipRequestIDs, so no duplicate check happens here.
        IdempotenceType first = idempotence(AttipIdempotence.insertEvent(header, null, null));
        IdempotenceType second = idempotence(AttipIdempotence.insertEvent(header, null, null));
        assertEquals("0", first.getCode());
        assertEquals("0", second.getCode());
        assertNotEquals(first.getAttipRequestID(), second.getAttipRequestID());
    }

    @Test
    void updateStatusOnResponseSetsTheStateThatGetRequestIdCorrelatedReads() throws Exception {
        String requestId = Attip.unique("REQ");
        String attipRequestId = newRequest("requestID", requestId).getAttipRequestID();

        // Writes state 5 to the row registered above. srcSystem, correlationID and service are not
        // set by this test, so they show that the registered request comes back.
        IdempotenceType updated = idempotence(AttipIdempotence.UpdateStatusOnResponse(attipRequestId, 5));
        assertEquals("0", updated.getCode());
        assertEquals("CRM", updated.getSrcSystem());
        assertEquals("COR-0001", updated.getCorrelationID());
        assertEquals(requestId, updated.getRequestID());
        assertEquals("CreateInvoice", updated.getService());
        assertNotNull(updated.getTimestampUpdated());

        // A null first argument is allowed; the row is found by attipRequestID and holds the state
        // just written.
        IdempotenceType correlated = idempotence(AttipIdempotence.getRequestIDCorrelated(null, attipRequestId));
        assertEquals("0", correlated.getCode());
        assertEquals(requestId, correlated.getRequestID());
        assertEquals(attipRequestId, correlated.getAttipRequestID());
        assertEquals("5", correlated.getState());
        assertEquals("px", correlated.getPxName());
        assertEquals("2", correlated.getVersion());
    }

    @Test
    void checkSequencingWaitsWhileAnEarlierRequestOfTheBusinessIsOpen() throws Exception {
        String businessId = Attip.unique("BUS");
        // The same businessID with different requestIDs makes two requests of one business.
        XmlObject earlier = Attip.header("businessID", businessId, "requestID", Attip.unique("REQ"));
        XmlObject later = Attip.header("businessID", businessId, "requestID", Attip.unique("REQ"));
        IdempotenceType first = idempotence(AttipIdempotence.checkSequencing(earlier, "px", "IN"));
        assertEquals("0", first.getCode());
        // While the earlier request is still open, the later one is answered with code "1".
        assertEquals("1", idempotence(AttipIdempotence.checkSequencing(later, "px", "IN")).getCode());

        // Setting the earlier request's state to 1 is what releases the later one; the result of
        // this update is not checked.
        AttipIdempotence.UpdateStatusOnResponse(first.getAttipRequestID(), 1);
        IdempotenceType next = idempotence(AttipIdempotence.checkSequencing(later, "px", "IN"));
        assertEquals("0", next.getCode());
        // The later request is then registered as a row of its own.
        assertNotEquals(first.getAttipRequestID(), next.getAttipRequestID());
    }

    @Test
    void getIdsEventFindsTheNewestMatchingEvent() throws Exception {
        String businessId = Attip.unique("BUS");
        String requestId = Attip.unique("REQ");
        // Two requests of one business are registered. The second, newer one is the one
        // GetIdsEvent must return.
        newRequest("requestID", Attip.unique("REQ"), "businessID", businessId);
        String attipRequestId = newRequest("requestID", requestId, "businessID", businessId).getAttipRequestID();

        // Empty strings are criteria left blank. The businessID, source CRM, direction IN and C-42
        // match both events, and the newest one is returned.
        IdempotenceType ids = idempotence(AttipIdempotence.GetIdsEvent(businessId, "", "CRM", "", "IN", "C-42"));
        assertEquals("0", ids.getCode());
        assertEquals(attipRequestId, ids.getAttipRequestID());
        assertEquals(requestId, ids.getRequestID());
        assertEquals(businessId, ids.getBusinessID());
        assertEquals("CONV-0001", ids.getConversationID());
        assertEquals("MSG-0001", ids.getMessageID());
        assertEquals("0", ids.getState());
        // With C-43, no event matches and the answer is code "1".
        assertEquals("1", idempotence(AttipIdempotence.GetIdsEvent(businessId, "", "", "", "", "C-43")).getCode());
    }

    @Test
    void unknownAttipRequestIdGivesTheProcedureCode() {
        // A non-null id with no row reaches the procedures, which answer code "1" with ATTIP-001
        // for both calls.
        IdempotenceType updated = idempotence(AttipIdempotence.UpdateStatusOnResponse("NO-SUCH-ID", 1));
        IdempotenceType correlated = idempotence(AttipIdempotence.getRequestIDCorrelated("REQ", "NO-SUCH-ID"));
        assertEquals("1", updated.getCode());
        assertEquals("ATTIP-001", updated.getErrorCode());
        assertEquals("1", correlated.getCode());
        assertEquals("ATTIP-001", correlated.getErrorCode());
    }

    @Test
    void insertResponseReturnsTheRequestWithItsPropertiesCut() throws Exception {
        String attipRequestId = newRequest("requestID", Attip.unique("REQ")).getAttipRequestID();
        // The requestID element carries the request's attipRequestID, and senderURI "BILLING"
        // comes back as the request's destSystem.
        XmlObject response = Attip.header("requestID", attipRequestId, "senderURI", "BILLING");
        IdempotenceType request = idempotence(AttipIdempotence.insertResponse(response, "OUT"));
        assertEquals("0", request.getCode());
        assertEquals("CRM", request.getSrcSystem());
        assertEquals("BILLING", request.getDestSystem());
        assertEquals("px", request.getPxName());
        assertEquals("2", request.getVersion());
        assertEquals("CONV-0001", request.getConversationID());
        // Compared exactly, including one leading space and two spaces between the elements.
        assertEquals(" <customerId>C-42</customerId>  <channel>WEB</channel>", request.getProperties());
    }

    @Test
    void headerWithoutARequiredElementGivesCode2() throws Exception {
        // A null value removes the element, so the header arrives without requestID and gets code
        // "2" with SOA-100006.
        IdempotenceType result = newRequest("requestID", null);
        assertEquals("2", result.getCode());
        assertEquals("SOA-100006", result.getErrorCode());
    }

    @Test
    void getErrorMappingAndV2PutTheCodesInDifferentFields() {
        // getErrorMapping puts the mapped code in extErrorCode and "0" in code. Context "billing"
        // picks ATTIP-E200 for source code E002 from CRM.
        FaultType mapping = fault(AttipIdempotence.getErrorMapping("E002", "CRM", "billing"));
        assertEquals("ATTIP-E200", mapping.getExtErrorCode());
        assertEquals("0", mapping.getCode());
        assertEquals(FaultType.Type.BUSINESS, mapping.getType());
        assertEquals("Billing account locked", mapping.getDescription());

        // getErrorMappingV2 keeps the source code in extErrorCode and puts the mapped code in
        // code. Context "other" gets the same ATTIP-E201 as a null context does below.
        FaultType v2 = fault(AttipIdempotence.getErrorMappingV2("E002", "CRM", "other"));
        assertEquals("E002", v2.getExtErrorCode());
        assertEquals("ATTIP-E201", v2.getCode());
        assertEquals(FaultType.Type.TECHNICAL, v2.getType());

        // An unmapped code is echoed in extErrorCode, with code "100" and a detail filled in.
        FaultType unmapped = fault(AttipIdempotence.getErrorMapping("E999", "CRM", "billing"));
        assertEquals("E999", unmapped.getExtErrorCode());
        assertEquals("100", unmapped.getCode());
        assertNotNull(unmapped.getDetail());
    }

    @Test
    void nullContextMatchesTheMappingWithoutContext() {
        assertEquals("ATTIP-E201", fault(AttipIdempotence.getErrorMapping("E002", "CRM", null)).getExtErrorCode());
        assertEquals("ATTIP-E201", fault(AttipIdempotence.getErrorMappingV2("E002", "CRM", null)).getCode());
    }
}
