/*
 * A fresh session of the host stand-in (stubs/host) on lean_test, emptied first: a test runs request
 * scripts through it and gets what they printed, or evaluates one expression as a request of its own.
 */
package be.ixnevo.lean;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import host.Container;
import host.ScriptRunner;

public final class TestHost {

    /** Ada registers (ada/secret), validates her account with the code of the mail and logs in. */
    public static final String ADA_LOGS_IN = """
            #{register.start}
            #{register.person.firstName} = Ada
            #{register.person.lastName} = Lovelace
            #{register.person.initials} = AL
            #{register.person.email} = ada@example.org
            #{register.person.login} = ada
            #{register.person.password} = secret
            #{register.verify} = secret
            #{register.register}

            #{personValidation.login} = ada
            #{personValidation.validationCode} = #{register.person.validationCode}
            #{personValidation.validated}

            #{credentials.username} = ada
            #{credentials.password} = secret
            #{authenticator.authenticate}

            """;

    /** The login page: a person whose password is "secret" logs in. */
    public static String logIn(String login) {
        return "#{credentials.username} = " + login + "\n#{credentials.password} = secret\n#{authenticator.authenticate}\n\n";
    }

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

    /** Runs the requests of the script, checks that none failed and returns what they printed. */
    public String ok(String script) throws Exception {
        String output = run(script);
        assertFalse(output, output.contains("error:"));
        return output;
    }

    /** The value of the expression (or the result of the method it names), in a request of its own. */
    public Object eval(String expression) throws Exception {
        return container.eval(expression);
    }

    public void close() {
        container.close();
    }
}
