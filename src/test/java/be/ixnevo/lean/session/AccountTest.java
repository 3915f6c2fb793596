/*
 * Tests logging in and registering by driving the session beans through a TestHost script runner
 * against the test database. Each test gets a fresh host in setUp, which tearDown closes, so no
 * session state carries over between tests. When a test needs an existing account, it writes the
 * Person rows directly through an EntityManager. Checks read either the host's printed outcomes
 * and values, or the Person rows read back by login.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.Grp;
import be.ixnevo.lean.entity.Methodology;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.Project;

/** Log in (authenticator) and register (register), through the host stand-in. */
public class AccountTest {

    /**
     * Registration script: start, one assignment per form field with verify repeating the
     * password, then the register action. It serves both for a new login and for one that already
     * exists.
     */
    private static final String REGISTER_ADA = """
            #{register.start}
            #{register.person.firstName} = Ada
            #{register.person.lastName} = Lovelace
            #{register.person.initials} = AL
            #{register.person.email} = ada@example.org
            #{register.person.login} = ada
            #{register.person.password} = secret
            #{register.verify} = secret
            #{register.register}
            """;

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A validated person ada/secret; with a project of which she is a member when one is named. */
    private Project ada(String projectName) {
        // All rows go into one transaction opened by TestDatabase.begin and committed at the end,
        // so the host's own queries can see them. With a null name, only the person is stored and
        // null is returned.
        EntityManager em = TestDatabase.begin();
        Person ada = new Person(0, "Ada", "Lovelace", "AL");
        ada.setLogin("ada");
        ada.setPassword("secret");
        ada.setEmail("ada@example.org");
        em.persist(ada);
        Project project = null;
        if (projectName != null) {
            // The project must have a methodology and a group before it is persisted. The
            // membership row then ties the person to it from today on.
            Methodology m = new Methodology();
            m.setName("default");
            em.persist(m);
            Grp grp = new Grp();
            em.persist(grp);
            project = new Project();
            project.setName(projectName);
            project.setMethodology(m);
            project.setGrp(grp);
            em.persist(project);
            PersonInProject pip = new PersonInProject();
            pip.setPerson(ada);
            pip.setProject(project);
            pip.setStartDate(new Date());
            em.persist(pip);
        }
        em.getTransaction().commit();
        em.close();
        return project;
    }

    /**
     * Reads through a new EntityManager from the shared factory, so it sees committed rows rather
     * than another context's cache. The finally block closes it even if the named query fails.
     */
    private static List<Person> stored(String login) {
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            return em.createNamedQuery("Person.findByLogin", Person.class).setParameter("login", login).getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Always logs in as ada; only the password varies. The returned transcript shows the
     * authenticate outcome as '-> true' or '-> false'.
     */
    private String logIn(String password) throws Exception {
        return host.run("#{credentials.username} = ada\n#{credentials.password} = " + password
                + "\n#{authenticator.authenticate}\n");
    }

    @Test
    public void logInSetsThePersonAndPreselectsTheOnlyProject() throws Exception {
        Project project = ada("Demo");
        assertTrue(logIn("secret").contains("#{authenticator.authenticate} -> true"));
        assertEquals("ada", ((Person) host.eval("#{person}")).getLogin());
        // With exactly one membership, a successful login selects that project, so the selection
        // holds the id returned by ada("Demo").
        assertEquals(project.getId(), host.eval("#{projectSelection.projectId}"));
    }

    @Test
    public void logInWithAWrongPasswordFails() throws Exception {
        ada("Demo");
        assertTrue(logIn("wrong").contains("#{authenticator.authenticate} -> false"));
        // A failed login leaves both the session person and the project selection unset.
        assertNull(host.eval("#{person}"));
        assertNull(host.eval("#{projectSelection.projectId}"));
    }

    @Test
    public void registerStoresThePersonWithAValidationCode() throws Exception {
        host.run(REGISTER_ADA);
        List<Person> stored = stored("ada");
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getValidationCode() > 0);
    }

    @Test
    public void registerAnExistingLoginIsRefused() throws Exception {
        ada(null);
        // The expected text is built from the same messages bundle entry, formatted with the login
        // as argument, so the test follows the bundle's wording. The host prints it against the
        // login field.
        String message = MessageFormat.format(
                ResourceBundle.getBundle("messages").getString("message_loginAlreadyExists"), "ada");
        assertTrue(host.run(REGISTER_ADA).contains("message [login]: " + message));
        // There is still one row and it keeps the seeded first name, so the refused registration
        // wrote nothing.
        assertEquals(1, stored("ada").size());
        assertEquals("Ada", stored("ada").get(0).getFirstName());
    }
}
