/*
 * Checks the rejections AttipIdempotence makes on null input, none of which needs the database,
 * and checks its replace helper. A null header or id gives code "3" with SOA-100006. A null error
 * code or source system gives a fault with code "1".
 */
package tr.com.belmebex.attip.checkDuplicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;

import tr.com.caldetra.aTTIP.common.x10.FaultDocument;
import tr.com.caldetra.aTTIP.idemPotence.IdempotenceDocument;
import tr.com.caldetra.aTTIP.idemPotenceType.IdempotenceType;

/** The validation exits, which return before JNDI is touched, and replace. */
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
    void nullHeaderOrRequestIdGivesCode3() {
        assertRejected(AttipIdempotence.checkDuplicate(null, "px", "IN"));
        assertRejected(AttipIdempotence.insertEvent(null, "px", "IN"));
        assertRejected(AttipIdempotence.insertResponse(null, "OUT"));
        assertRejected(AttipIdempotence.UpdateStatusOnResponse(null, 1));
        assertRejected(AttipIdempotence.getRequestIDCorrelated("REQ-1", null));
    }

    @Test
    void nullErrorCodeOrSourceSystemGivesFaultCode1() {
        // Either key alone being null is enough for the fault.
        assertEquals("1", ((FaultDocument) AttipIdempotence.getErrorMapping(null, "CRM", "ctx")).getFault().getCode());
        assertEquals("1", ((FaultDocument) AttipIdempotence.getErrorMapping("E1", null, "ctx")).getFault().getCode());
    }

    @Test
    void replaceSwapsEveryLiteralOccurrence() {
        // The pattern is taken literally. Read as a regular expression, "." would match every
        // character and turn "a.b.c" into "-----".
        assertEquals("a-b-c", AttipIdempotence.replace("a.b.c", ".", "-"));
    }
}
