/*
 * Answers the GlobalUtilities lookups by reading the classpath resource LEANPM_PROPERTIES once
 * into a static Properties shared by every instance, then falling back when a key is missing or
 * empty. Protocol and address fall back to the URL of the current servlet request. The
 * administrator email falls back to the first Person returned by the Person.findAdmins named
 * query, then to NO_ADMIN_EMAIL.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Person;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;
import org.jboss.seam.web.ServletContexts;

/**
 * This is the GlobalUtilities EJB implementation
 */

@Stateful
@Name("globalUtilities")
public class GlobalUtilitiesImpl implements GlobalUtilities {

	/**
	 * The JBoss Seam logger
	 */
	@Logger
	Log log;

	/**
	 * The Entity Manager to use to access the persistence engine
	 */
	@In
	EntityManager em;
	
	private static final String LEANPM_PROPERTIES = "/leanpm.properties";
	private static final String NO_ADMIN_EMAIL = "noAdmin@server.com";
	
	/**
	 * Cache shared across all bean instances. It is assigned once loading ends, so a missing resource
	 * or a failed load leaves it empty and the file is not read again for the life of the class.
	 */
	private static Properties properties = null;
	private static final String SERVER_PROTOCOL_PROPERTY = "server.protocol";
	private static final String SERVER_ADDRESS_PROPERTY = "server.address";
	private static final String ADMINISTRATOR_EMAIL_PROPERTY = "administrator.email";
	
	private Properties getProperties() {
		if (properties == null) {
			Properties loaded = new Properties();
			InputStream is = null;
			try {
				is = this.getClass().getResourceAsStream(LEANPM_PROPERTIES);
				// getResourceAsStream returns null when the resource is absent; properties then
				// stays empty and every getter uses its fallback.
				if (is != null) {
					loaded.load(is);
				}
			} catch (IOException e) {
				log.error("Failed to load the leanpm.properties"
						+ ". Please check that they are present in the lib folder of your JBoss server");
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					log.error("Failed to close the leanpm.properties"
							+ " input stream");
				}
			}
			properties = loaded;
		}
		return properties;
	}

	public String getServerProtocol() {
		String serverProtocol = getProperties().getProperty(SERVER_PROTOCOL_PROPERTY);
		// An empty value counts as unset. The fallback depends on ServletContexts supplying the
		// current HTTP request.
		if (serverProtocol == null || serverProtocol.length() == 0) {
			HttpServletRequest request = ((HttpServletRequest) ServletContexts
					.instance().getRequest());
			String requestURL = request.getRequestURL().toString();
			// https is tested first because every https URL also starts with http.
			if (requestURL.startsWith("https")) {
				serverProtocol = "https";
			} else if (requestURL.startsWith("http")) {
				serverProtocol = "http";
			} else {
				serverProtocol = "http";
			}
		}
		return serverProtocol;
	}

	public String getServerAddr() {
		String serverAddr = getProperties().getProperty(SERVER_ADDRESS_PROPERTY);
		if (serverAddr == null || serverAddr.length() == 0) {
			HttpServletRequest request = ((HttpServletRequest) ServletContexts
					.instance().getRequest());
			String requestURL = request.getRequestURL().toString();
			// Example: a request URL made of the https scheme, host:8443 and path /app/page.seam
			// first loses its scheme prefix, then the cut at the first slash below keeps only
			// host:8443.
			if (requestURL.startsWith("http://")) {
				serverAddr = requestURL.substring("http://".length());
			} else if (requestURL.startsWith("https://")) {
				serverAddr = requestURL.substring("https://".length());
			} else {
				serverAddr = "localhost:8080";
			}
			int indexOfSlash = serverAddr.indexOf("/");
			if (indexOfSlash >= 0) {
				serverAddr = serverAddr.substring(0, indexOfSlash);
			}
		}
		return serverAddr;
	}
	
	public String getAdminEmail() {
		String adminEmail = getProperties().getProperty(ADMINISTRATOR_EMAIL_PROPERTY);
		if (adminEmail == null || adminEmail.length() == 0) {
			Person firstAdmin = getFirstAdmin();
			if (firstAdmin != null && firstAdmin.getEmail() != null && firstAdmin.getEmail().length() > 0) {
				adminEmail = firstAdmin.getEmail();
			} else {
				adminEmail = NO_ADMIN_EMAIL;
			}
		}
		return adminEmail;
	}
	
	/**
	 * Takes the first row in whatever order the query returns. It gives null when there are none,
	 * which getAdminEmail turns into NO_ADMIN_EMAIL.
	 */
	private Person getFirstAdmin() {
		List<Person> persons = em.createNamedQuery("Person.findAdmins").getResultList();
		if (persons == null || persons.isEmpty()) return null;
		return persons.get(0);
	}

	@Remove
	@Destroy
	public void remove() {

	}

}
