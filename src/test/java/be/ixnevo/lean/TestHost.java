/*
 * A fresh session of the host stand-in (stubs/host) on lean_test, emptied first: a test runs request
 * scripts through it and gets what they printed, or evaluates one expression as a request of its own.
 */
package be.ixnevo.lean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import host.Container;
import host.ScriptRunner;

public final class TestHost {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Container container;

    public TestHost() throws Exception {
        TestDatabase.clear();
        container = new Container(new PrintStream(printed, true, "UTF-8"), TestDatabase.emf(),
                new File(System.getProperty("java.io.tmpdir")));
    }

    /** Runs the requests of the script and returns what they printed. */
    public String run(String script) throws Exception {
        printed.reset();
        new ScriptRunner(container).run(new StringReader(script));
        return printed.toString(StandardCharsets.UTF_8.name());
    }

    /** The value of the expression (or the result of the method it names), in a request of its own. */
    public Object eval(String expression) throws Exception {
        return container.eval(expression);
    }

    public void close() {
        container.close();
    }
}
