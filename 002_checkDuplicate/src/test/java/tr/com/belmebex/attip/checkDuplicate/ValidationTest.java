/*
 * Checks what AttipIdempotence answers without a database. Null or empty input gets code "3" with
 * SOA-100006, or a fault with code "1". The mySleep and decodeBase64payload helpers are checked on
 * fixed inputs.
 */
package tr.com.belmebex.attip.checkDuplicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;

import tr.com.caldetra.aTTIP.common.x10.FaultDocument;
import tr.com.caldetra.aTTIP.idemPotence.IdempotenceDocument;
import tr.com.caldetra.aTTIP.idemPotenceType.IdempotenceType;

/** The validation exits, which return before JNDI is touched, mySleep and decodeBase64payload. */
class ValidationTest {

    /**
     * Shared check for the code "3" rejection; the cast also fails the test if a fault document
     * comes back.
     */
    private static void assertRejected(XmlObject result) {
        IdempotenceType idempotence = ((IdempotenceDocument) result).getIdempotence();
        assertEquals("3", idempotence.getCode());
        assertEquals("SOA-100006", idempotence.getErrorCode());
    }

    @Test
    void nullHeaderOrRequestIdOrNoSearchValueGivesCode3() {
        assertRejected(AttipIdempotence.checkDuplicate(null, "px", "IN"));
        assertRejected(AttipIdempotence.checkSequencing(null, "px", "IN"));
        assertRejected(AttipIdempotence.insertEvent(null, "px", "IN"));
        assertRejected(AttipIdempotence.insertResponse(null, "OUT"));
        assertRejected(AttipIdempotence.UpdateStatusOnResponse(null, 1));
        assertRejected(AttipIdempotence.getRequestIDCorrelated("REQ-1", null));
        // With every search value empty there is nothing to search by, so GetIdsEvent is rejected
        // just as a null header is.
        assertRejected(AttipIdempotence.GetIdsEvent("", "", "", "", "", ""));
    }

    @Test
    void nullErrorCodeOrSourceSystemGivesFaultCode1() {
        // Either key alone being null is enough for the fault.
        assertEquals("1", ((FaultDocument) AttipIdempotence.getErrorMapping(null, "CRM", "ctx")).getFault().getCode());
        assertEquals("1", ((FaultDocument) AttipIdempotence.getErrorMappingV2("E1", null, "ctx")).getFault().getCode());
    }

    @Test
    void mySleepWaitsTheGivenSecondsAndReturnsMilliseconds() {
        long start = System.nanoTime();
        // One second of sleep returns 1000 milliseconds. The nanoTime bound checks that the wait
        // really happened, not just the return value.
        assertEquals(1000, AttipIdempotence.mySleep(1));
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    }

    @Test
    void decodeBase64payloadDecodesText() {
        assertEquals("<order id=\"7\"/>", AttipIdempotence.decodeBase64payload("PG9yZGVyIGlkPSI3Ii8+"));
    }
}
