/*
 * Checks how GetArgs parses a command line against its declared options: a missing required option
 * or a broken exclusive group makes it call usage(1), a bracketed default fills an option left
 * out, unary options are flags that take no value, and the main class name among the arguments is
 * ignored. Passing GetArgsTest.class as the main class sends those calls to the static usage
 * method below, so each test reads usageExitValue, which resetUsage sets to 0 first, to see
 * whether usage ran and with what value.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GetArgsTest {

    /**
     * Last value given to usage; 0 means usage has not run since the last reset.
     */
    private static int usageExitValue;

    /** Found by GetArgs through reflection in place of its own usage, which exits. */
    public static void usage(int exitValue) {
        usageExitValue = exitValue;
    }

    @Before
    public void resetUsage() {
        // Static state outlives each test instance, so without this reset a failure recorded by
        // one test would show up in the next.
        usageExitValue = 0;
    }

    @Test
    public void missingRequiredOptionShowsUsage() {
        // Only the unary -verbose is given, so the required config option is missing and usage
        // runs with 1.
        new GetArgs(GetArgsTest.class, new String[] {"-verbose"}, "config", "verbose", "config");
        assertEquals(1, usageExitValue);
    }

    @Test
    public void requiredDefaultIsUsedWhenNotGiven() {
        // With no arguments at all, config takes the value after the equals sign in the bracketed
        // default, and usage is not called.
        GetArgs args = new GetArgs(GetArgsTest.class, new String[] {}, "config", "", "[config=errorq-cleanup.xml]");
        assertEquals(0, usageExitValue);
        assertEquals("errorq-cleanup.xml", args.getArg("config"));
        // A value given on the command line wins over the default.
        args = new GetArgs(GetArgsTest.class, new String[] {"-config", "run.xml"}, "config", "", "[config=errorq-cleanup.xml]");
        assertEquals("run.xml", args.getArg("config"));
    }

    @Test
    public void exclusiveGroupNeedsExactlyOne() {
        // Giving both a and b breaks the exclusive group, and giving neither breaks it too; only
        // the third call, with -b 2 alone, passes.
        new GetArgs(GetArgsTest.class, new String[] {"-a", "1", "-b", "2"}, "(a:b)", "");
        assertEquals(1, usageExitValue);
        // Reset by hand between constructions, since the @Before method runs once per test.
        usageExitValue = 0;
        new GetArgs(GetArgsTest.class, new String[] {}, "(a:b)", "");
        assertEquals(1, usageExitValue);
        usageExitValue = 0;
        GetArgs args = new GetArgs(GetArgsTest.class, new String[] {"-b", "2"}, "(a:b)", "");
        assertEquals(0, usageExitValue);
        // getIntArg turns the string 2 into the int 2.
        assertEquals(2, args.getIntArg("b"));
    }

    @Test
    public void unaryOptionTakesNoValue() {
        GetArgs args = new GetArgs(GetArgsTest.class, new String[] {"-verbose", "-config", "x.xml"}, "config", "verbose");
        assertTrue(args.getUnaryOpt("verbose"));
        // An option neither declared nor given reads as false instead of failing.
        assertFalse(args.getUnaryOpt("quiet"));
        assertEquals("x.xml", args.getArg("config"));
    }

    @Test
    public void mainClassNameAmongTheArgumentsIsSkipped() {
        // The class name is dropped whether it comes before or after the options, so -config still
        // pairs with x.xml.
        GetArgs args = new GetArgs(GetArgsTest.class, new String[] {GetArgsTest.class.getName(), "-config", "x.xml"}, "config", "");
        assertEquals("x.xml", args.getArg("config"));
        args = new GetArgs(GetArgsTest.class, new String[] {"-config", "x.xml", GetArgsTest.class.getName()}, "config", "");
        assertEquals("x.xml", args.getArg("config"));
    }
}
