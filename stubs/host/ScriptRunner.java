// Stands in for the JSF pages: runs a request script (format in README.md, "Request scripts")
// through the container, printing each result; the container prints the faces messages after each
// request and saves a response body. Main class of the start command: ScriptRunner script...
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;

public class ScriptRunner {

	private static final Pattern ASSIGNMENT = Pattern.compile("(#\\{.*?\\})\\s*=\\s*(.*)");

	private final Container container;

	public ScriptRunner(Container container) {
		this.container = container;
	}

	/** Runs every request of the script; a failed request is printed and the next one runs. */
	public void run(Reader script) throws IOException {
		BufferedReader in = new BufferedReader(script);
		List<String> lines = new ArrayList<>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty()) {
				request(lines);
				lines.clear();
			} else if (!line.startsWith("--")) {
				lines.add(line);
			}
		}
		request(lines);
	}

	private void request(List<String> lines) {
		if (lines.isEmpty()) {
			return;
		}
		Map<String, String> parameters = new LinkedHashMap<>();
		List<String> steps = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("?")) {
				for (String pair : line.substring(1).split("&")) {
					String[] nameValue = pair.split("=", 2);
					parameters.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
				}
			} else {
				steps.add(line);
			}
		}
		try {
			container.request(parameters, () -> {
				for (String step : steps) {
					Matcher assignment = ASSIGNMENT.matcher(step);
					if (assignment.matches()) {
						String value = assignment.group(2);
						container.assign(assignment.group(1), value.startsWith("#{") ? container.evaluate(value) : value);
					} else {
						container.getOut().println(step + " -> " + container.evaluate(step));
					}
				}
				return null;
			});
		} catch (Exception e) {
			// printed by the container; the script goes on with the next request
		}
	}

	/** Hibernate's start-up notes on standard error would bury the script's output; its errors still show. */
	private static final Logger HIBERNATE_LOG = Logger.getLogger("org.hibernate");

	public static void main(String[] args) throws Exception {
		HIBERNATE_LOG.setLevel(Level.SEVERE);
		EntityManagerFactory emf = Container.entityManagerFactory();
		try {
			Container container = new Container(System.out, emf, new File("."));
			for (String script : args) {
				try (Reader in = new FileReader(script)) {
					new ScriptRunner(container).run(in);
				}
			}
			container.close();
		} finally {
			emf.close();
		}
	}
}
