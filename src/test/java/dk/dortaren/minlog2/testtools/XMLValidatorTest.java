/*
 * Runs XMLValidator.main, with no argument or with a file name, while capturing System.out, and
 * compares the printed text exactly. Any extra line break in the output would fail these tests.
 */
package dk.dortaren.minlog2.testtools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XMLValidatorTest {

    private static String validate(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            XMLValidator.main(args);
        } finally {
            // System.out is restored even when main throws, so later output is not swallowed.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void theSampleRequestValidates() {
        assertEquals("XML file 'xml-tovalidate.xml' validates = true.", validate());
    }

    @Test
    public void aRegistrationWithoutItsTimeDoesNotValidate() {
        assertEquals("XML file 'invalid-registration.xml' validates = false.", validate("invalid-registration.xml"));
    }
}
