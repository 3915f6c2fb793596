/*
 * Tests the account, membership, role and cost flows of the session layer by sending scripts of EL
 * lines to a TestHost and searching its text output. In that output, evaluated expressions show as
 * "expression -> value" and faces messages as "message: ..." lines. Before each test, setUp
 * commits a Grace row through TestDatabase and then runs the ADA script, so every test begins with
 * Ada logged in, project Alpha created and two persons stored. Assertions read persisted state
 * through stored(), which opens its own entity manager, and read session state through eval().
 * Expected messages are built from the same "messages" bundle the output comes from, so changing
 * the bundle's wording does not break the tests.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;

/**
 * Accounts and people, through the host stand-in: Ada registers, validates (the first,
 * she becomes the administrator), logs in and creates project Alpha; Grace has a validated account.
 */
public class PeopleTest {

    /**
     * setUp runs this once per test, so later scripts that use project.id, project.name or Ada's
     * session all rely on it having run.
     */
    private static final String ADA = TestHost.ADA_LOGS_IN + """
            #{projectCreator.name} = Alpha
            #{projectCreator.create}
            """;

    /** Alan registers from his e-mail address (completed by the a4j event of the field). */
    private static final String ALAN = """
            #{register.start}
            #{register.completeBasedOnEmail(host:inputEvent('alan.turing@example.org'))}
            #{register.person.password} = enigma
            #{register.verify} = enigma
            #{register.register}
            """;

    /** Ada makes Grace a member of the selected project with the given group roles. */
    private static final String GRACE_JOINS = """
            #{personsInProjectManager.add}
            #{personsInProjectManager.current.person} = #{personsInProjectManager.otherPersons[0]}
            #{personsInProjectManager.currentGroupRoles} = ROLES
            #{personsInProjectManager.create}

            #{personSelection.selectPerson(personsInProjectManager.current.person)}
            """;

    /**
     * Replaced by aWrongActivationCodeMailsANewOneToAnAnonymousVisitor to get a session where
     * nobody is logged in; tearDown closes whichever host is current.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Grace is committed and the entity manager closed before ADA runs, so the host's own
        // persistence context can see her.
        EntityManager em = TestDatabase.begin();
        Person grace = new Person(0, "Grace", "Hopper", "GH");
        grace.setLogin("grace");
        grace.setPassword("cobol");
        grace.setEmail("grace@example.org");
        em.persist(grace);
        em.getTransaction().commit();
        em.close();
        host.ok(ADA);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    /**
     * Produces a script whose authenticate line prints "-> true" on success, as
     * resetAForgottenPassword checks.
     */
    private static String logIn(String login, String password) {
        return "#{credentials.username} = " + login + "\n#{credentials.password} = " + password
                + "\n#{authenticator.authenticate}\n\n";
    }

    /**
     * Adds the same "message: " prefix the host uses, and MessageFormat fills the bundle text's
     * placeholders with the parameters in order.
     */
    private static String message(String key, Object... parameters) {
        return "message: " + MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), parameters);
    }

    /**
     * A fresh entity manager on each call reads committed rows rather than whatever the host has
     * cached. The method returns null when no person has the login, which the first test relies
     * on, and the first row if there are several. The finally block closes the manager even when
     * the query fails.
     */
    private static Person stored(String login) {
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            List<Person> found = em.createNamedQuery("Person.findByLogin", Person.class).setParameter("login", login)
                    .getResultList();
            return found.isEmpty() ? null : found.get(0);
        } finally {
            em.close();
        }
    }

    /**
     * The tests below show how the code behaves: a positive code means a registration is awaiting
     * validation, a negative code means an account must be activated, 0 means the account is
     * validated, and a code of 0 passed in counts as missing.
     */
    private String validate(String login, int code) throws Exception {
        return host.ok("#{personValidation.login} = " + login + "\n#{personValidation.validationCode} = " + code
                + "\n#{personValidation.validated}\n");
    }

    @Test
    public void registerFromTheEmailAddressAndTheTwicePassword() throws Exception {
        // Only the verify value becomes enigme, so the two passwords differ; the registration is
        // refused with a verify message and nothing is stored.
        String out = host.ok(ALAN.replace("= enigma\n#{register.register}", "= enigme\n#{register.register}"));
        assertTrue(out.contains("message [verify]: "));
        assertEquals(null, stored("alan.turing"));
        host.ok(ALAN);
        Person alan = stored("alan.turing");
        // The initials have three letters here, even though Person instances built by hand in
        // these tests are given two.
        assertEquals("Alan Turing ATU", alan.getFirstName() + " " + alan.getLastName() + " " + alan.getInitials());
        assertTrue(alan.getValidationCode() > 0);
        assertEquals("cancelled", eval("#{register.cancel}"));
    }

    @Test
    public void aWrongOrMissingCodeMailsANewOneTheRightOneValidates() throws Exception {
        assertTrue(stored("ada").isAdmin());
        host.ok(ALAN);
        int first = stored("alan.turing").getValidationCode();
        assertTrue(validate("alan.turing", first + 1).contains(message("message_validationCodeIncorrect")));
        int second = stored("alan.turing").getValidationCode();
        assertTrue(second > 0 && second != first);
        assertTrue(validate("alan.turing", 0).contains(message("message_validationCodeMissing")));
        int third = stored("alan.turing").getValidationCode();
        // After a successful validation the code drops to 0. Alan does not become an
        // administrator, because Ada was validated before him.
        assertTrue(validate("alan.turing", third).contains("#{personValidation.validated} -> true"));
        assertEquals(0, stored("alan.turing").getValidationCode());
        assertFalse(stored("alan.turing").isAdmin());
        assertEquals("ada", eval("#{person.login}")); // the logged-in person stays the session's
        // Ada's account is already validated, so any code, here 7, yields the not-required message
        // with her login.
        assertTrue(validate("ada", 7).contains(message("message_validationNotRequired", "ada")));
        assertTrue(host.ok("#{personValidation.login} = #{null}\n#{personValidation.validated}\n")
                .contains(message("message_missingLogin")));
    }

    @Test
    public void aWrongActivationCodeMailsANewOneToAnAnonymousVisitor() throws Exception {
        // The new host never runs ADA, so the validation happens with nobody logged in. Alan is
        // stored with an empty password and the negative code -5. Passing -6 fails, which sends a
        // fresh activation code to his stored address.
        host.close();
        host = new TestHost();
        EntityManager em = TestDatabase.begin();
        Person alan = new Person(0, "Alan", "Turing", "AT");
        alan.setLogin("alan");
        alan.setPassword("");
        alan.setEmail("alan@example.org");
        alan.setValidationCode(-5);
        em.persist(alan);
        em.getTransaction().commit();
        em.close();
        assertTrue(validate("alan", -6).contains(message("message_validationCodeIncorrectResentActivation",
                "alan@example.org")));
        int code = stored("alan").getValidationCode();
        assertTrue(code < 0 && code != -5);
        // Using the newly stored code activates the account, and personValidation.activation then
        // reports true.
        validate("alan", code);
        assertEquals(true, eval("#{personValidation.activation}"));
        assertEquals(true, stored("alan").isAdmin()); // nobody was validated before him
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        // Three cases in turn: an empty username is rejected, an unknown one is reported as not
        // valid, and an e-mail address is accepted in place of a login. The password that is
        // mailed out replaces cobol and then works for logging in.
        assertTrue(host.ok("#{credentials.username} =\n#{register.resetPassword}\n")
                .contains(message("message_provideLoginOrEmailAddress")));
        assertTrue(host.ok("#{credentials.username} = nobody\n#{register.resetPassword}\n")
                .contains(message("message_loginOrEmailAddressNotValid", "nobody")));
        assertTrue(host.ok("#{credentials.username} = grace@example.org\n#{register.resetPassword}\n")
                .contains(message("message_passwordResetSent", "grace@example.org")));
        String password = stored("grace").getPassword();
        assertFalse(password.equals("cobol"));
        assertTrue(host.ok(logIn("grace", password)).contains("-> true"));
    }

    @Test
    public void anAdministratorCreatesAPersonToActivate() throws Exception {
        // createToActivate renders the activation e-mail and stores the person with an empty
        // password and a negative code. It also selects that person, so personSelection and
        // personDetailsManager refer to Alan afterwards.
        String out = host.ok("""
                #{personManager.add}
                #{personManager.current.email} = alan.turing@example.org
                #{personManager.createToActivate}
                """);
        assertTrue(out.contains("renderer: /emails/activationEmail.xhtml"));
        assertTrue(out.contains(message("message_activateEmailSentTo", "alan.turing@example.org")));
        Person alan = stored("alan.turing");
        assertTrue(alan.getValidationCode() < 0);
        assertEquals("", alan.getPassword());
        assertEquals(alan.getId(), eval("#{personSelection.personId}"));
        assertEquals(true, eval("#{personDetailsManager.needsActivation()}"));
        validate("alan.turing", alan.getValidationCode());
        assertEquals(true, eval("#{personValidation.activation}"));
        assertEquals(0, stored("alan.turing").getValidationCode());
    }

    @Test
    public void administerPersonAccounts() throws Exception {
        // Row 1 is Grace, next to Ada at row 0. Dismissing her removes her from the list until
        // showDismissedPersons is set, after which row 1 is Grace again and can be reactivated.
        assertEquals(2, eval("#{allPersons.rowCount}"));
        host.ok("#{allPersons.rowIndex} = 1\n#{personManager.dismiss(allPersons.rowData)}\n");
        assertTrue(stored("grace").isDismissed());
        assertEquals(1, eval("#{allPersons.rowCount}"));
        host.ok("#{personManager.showDismissedPersons} = true\n");
        host.ok("#{allPersons.rowIndex} = 1\n#{personManager.reactivate(allPersons.rowData)}\n");
        assertFalse(stored("grace").isDismissed());
        host.ok("""
                #{allPersons.rowIndex} = 1
                #{personManager.edit}

                #{personManager.current.lastName} = Murray Hopper
                #{personManager.save}
                """);
        assertEquals("Murray Hopper", stored("grace").getLastName());
    }

    @Test
    public void myProjectsAndSwitchingProject() throws Exception {
        // After Beta is created, index 0 of allMyProjects is Alpha. select returns the outcome
        // "selectedProject" and switches project.name, and dismissing index 1 hides it until
        // displayDismissedProjects is turned on.
        host.ok("#{projectCreator.name} = Beta\n#{projectCreator.create}\n");
        assertEquals(2, eval("#{personManager.allMyProjects.size()}"));
        assertEquals("selectedProject", eval("#{projectSelection.select(personManager.allMyProjects[0].id)}"));
        assertEquals("Alpha", eval("#{project.name}"));
        host.ok("#{utilities.dismiss(personManager.allMyProjects[1])}\n");
        assertEquals(1, eval("#{personManager.allMyProjects.size()}"));
        host.ok("#{personManager.displayDismissedProjects} = true\n");
        assertEquals(2, eval("#{personManager.allMyProjects.size()}"));
    }

    @Test
    public void requestMembershipOfAProject() throws Exception {
        // Grace logs in within the same script and asks to join the first project that is not
        // dismissed, which is Alpha. The request e-mail is rendered, and Ada is listed as that
        // project's first administrator.
        String out = host.ok(logIn("grace", "cobol") + """
                #{requestMembership.projectId} = #{allNonDismissedProjects.wrappedData[0].id}
                #{requestMembership.request}
                #{requestMembership.projectAdmins[0].login}
                """);
        assertTrue(out.contains("renderer: /emails/requestMembershipEmail.xhtml"));
        assertTrue(out.contains("#{requestMembership.projectAdmins[0].login} -> ada"));
        assertTrue(out.contains(message("message_membershipRequestSent", "Alpha")));
    }

    @Test
    public void theSessionsPersonFollowsAProfileChange() throws Exception {
        // a failed request clears the persistence context: the session's person is no longer its own
        assertTrue(host.run("#{person.nothing()}").contains("error:"));
        // The profile is edited through personDetailsManager with the session's own person
        // selected. The assertion that follows shows that #{person} reflects the change even after
        // the failed request above.
        host.ok("""
                #{personSelection.selectPerson(person)}
                #{personDetailsManager.edit}
                #{current.firstName} = Augusta Ada
                #{personDetailsManager.save}
                """);
        assertEquals("Augusta Ada", eval("#{person.firstName}"));
    }

    @Test
    public void aPersonsDetailsAndPasswords() throws Exception {
        // Grace joins with no group roles and is edited while selected. Ada, as administrator,
        // changes Grace's password without a verify entry.
        host.ok(GRACE_JOINS.replace("ROLES", "") + """
                #{personDetailsManager.edit}
                #{current.initials} = GMH
                #{personDetailsManager.save}

                #{personDetailsManager.preparePasswordChange}
                #{current.password} = flowmatic
                #{personDetailsManager.changePassword}
                """);
        assertEquals("GMH", stored("grace").getInitials());
        assertEquals("flowmatic", stored("grace").getPassword()); // an administrator needs no second entry
        // When Ada changes her own password, the verify entry is checked and a mismatch is
        // refused.
        String out = host.ok("""
                #{personSelection.selectPerson(person)}
                #{personDetailsManager.preparePasswordChange}
                #{current.password} = other
                #{personDetailsManager.verify} = othre
                #{personDetailsManager.changePassword}
                """);
        assertTrue(out.contains("message [verify]: "));
        assertEquals("secret", stored("ada").getPassword()); // the refused password is not stored
        // Row 1 of allPersonsByProject is Grace, so she is the one dismissed.
        // hideInformationPanels changes the logged-in person, Ada, rather than the selected
        // person.
        host.ok("#{personSelection.selectPerson(allPersonsByProject.wrappedData[1])}\n#{personDetailsManager.dismiss}\n"
                + "#{personDetailsManager.hideInformationPanels}\n");
        assertTrue(stored("grace").isDismissed());
        assertFalse(stored("ada").isShowInfoPanels());
    }

    @Test
    public void membershipRolesGoToTheMemberAndEndingIt() throws Exception {
        // The group role's id is looked up in the current project by its name.
        host.ok(GRACE_JOINS.replace("ROLES", "#{security.findGroupRole('Client Admin', project.id).id}"));
        assertEquals("Client Admin", eval("#{personRolesByPerson.wrappedData[0].role.name}"));
        // Saving with a new group-role set replaces Grace's Client Admin role instead of adding to
        // it, so a single Project Admin role remains.
        host.ok("""
                #{allPersonsInProject.rowIndex} = 1
                #{personsInProjectManager.edit}

                #{personsInProjectManager.currentGroupRoles} = #{security.findGroupRole('Project Admin', project.id).id}
                #{personsInProjectManager.save}
                """);
        assertEquals(1, eval("#{personRolesByPerson.rowCount}"));
        assertEquals("Project Admin", eval("#{personRolesByPerson.wrappedData[0].role.name}"));
        host.ok("#{personSelection.selectPerson(person)}");
        assertEquals(1, eval("#{personRolesByPerson.rowCount}")); // Ada's own roles did not change
        assertEquals(2, eval("#{allPersonsByProject.rowCount}"));
        // Deleting a membership ends it rather than removing it: Grace drops out of
        // allPersonsByProject, but her row stays in allPersonsInProject with an end date.
        host.ok("#{allPersonsInProject.rowIndex} = 1\n#{personsInProjectManager.delete}\n");
        assertEquals(1, eval("#{allPersonsByProject.rowCount}"));
        List<?> memberships = (List<?>) eval("#{allPersonsInProject.wrappedData}");
        assertNotNull(((PersonInProject) memberships.get(1)).getEndDate());
    }

    @Test
    public void aProjectRoleMakesTheMemberAndRefreshesTheMembershipList() throws Exception {
        // Grace is selected while she is not yet a member. The first rowCount line prints the list
        // before any role exists, and the second prints it after her first project role has been
        // created.
        String out = host.ok("""
                #{personSelection.selectPerson(personsInProjectManager.otherPersons[0])}
                #{allPersonsInProject.rowCount}
                #{personProjectRoleManager.add}
                #{personProjectRoleManager.groupRoleId} = #{security.findGroupRole('Client Admin', project.id).id}
                #{personProjectRoleManager.create}
                #{allPersonsInProject.rowCount}

                #{personProjectRoleManager.add}
                #{personProjectRoleManager.groupRoleId} = #{security.findGroupRole('Project Admin', project.id).id}
                #{personProjectRoleManager.create}
                """);
        // Seeing 2 in the output means that creating the role also created the membership and
        // refreshed the list within the same script.
        assertTrue(out, out.contains("#{allPersonsInProject.rowCount} -> 2\n"));
        assertEquals(2, eval("#{allPersonsInProject.rowCount}")); // a second role, still one membership
        // Row 0 is deleted twice, because removing the first role moves the remaining one to index
        // 0.
        host.ok("#{personRolesByPerson.rowIndex} = 0\n#{personProjectRoleManager.delete}\n\n"
                + "#{personRolesByPerson.rowIndex} = 0\n#{personProjectRoleManager.delete}\n");
        assertEquals(1, eval("#{allPersonsInProject.rowCount}")); // the membership goes with the last role
    }

    @Test
    public void assignAPersonToAnItemWithARole() throws Exception {
        // Grace joins and a non-recurrent item is created in the first lane with the second item
        // type and the first state. She is then given the first role on that item, and it counts
        // both as an item role and as an assignment.
        host.ok(GRACE_JOINS.replace("ROLES", "") + """
                #{nonRecurrentItemManager.add}
                #{nonRecurrentItemManager.current.name} = Compiler
                #{nonRecurrentItemManager.current.etc} = 40
                #{laneSelection.laneId} = #{allLanes.wrappedData[0].id}
                #{nonRecurrentItemManager.currentTypeId} = #{allItemTypes.wrappedData[1].id}
                #{nonRecurrentItemManager.current.state} = #{allStates.wrappedData[0]}
                #{nonRecurrentItemManager.create}

                #{personItemRoleManager.add}
                #{personItemRoleManager.itemId} = #{personItemRoleManager.projectItemStates[0].item.id}
                #{personItemRoleManager.roleId} = #{allRoles.wrappedData[0].id}
                #{personItemRoleManager.create}
                """);
        assertEquals(1, eval("#{itemRolesByPerson.rowCount}"));
        assertEquals(1, eval("#{personAssignments.rowCount}"));
        host.ok("""
                #{itemRolesByPerson.rowIndex} = 0
                #{personItemRoleManager.edit}

                #{personItemRoleManager.roleId} = #{allRoles.wrappedData[1].id}
                #{personItemRoleManager.save}
                """);
        // Editing row 0 switches the role to allRoles[1], whose name is Reviewer.
        assertEquals("Reviewer", eval("#{itemRolesByPerson.wrappedData[0].role.name}"));
    }

    /**
     * Adds a cost period for the selected person. The since and to values are ISO date strings,
     * and the whole output is returned for the overlap checks.
     */
    private String cost(int cost, String since, String to) throws Exception {
        return host.ok("#{personCostManager.add}\n#{personCostManager.current.cost} = " + cost
                + "\n#{personCostManager.since} = " + since + "\n#{personCostManager.to} = " + to
                + "\n#{personCostManager.create}\n");
    }

    @Test
    public void personCostPeriodsDoNotOverlap() throws Exception {
        // Only the first and last periods are accepted, which is why exactly two remain. A start
        // date equal to the first period's end date counts as overlapping, while a start one week
        // later does not.
        host.ok(GRACE_JOINS.replace("ROLES", ""));
        String overlap = message("message_overlapping_period");
        assertFalse(cost(80, "2024-01-01", "2024-04-01").contains(overlap));
        assertTrue(cost(90, "2024-03-04", "2024-07-01").contains(overlap));
        assertTrue(cost(90, "2023-12-04", "2024-01-08").contains(overlap));
        assertTrue(cost(90, "2024-04-01", "2024-07-01").contains(overlap)); // week 14 ends the first period
        assertFalse(cost(90, "2024-04-08", "2024-07-01").contains(overlap));
        assertEquals(2, eval("#{personCostsByPerson.rowCount}"));
        // Editing row 0, the first period, and changing only its cost is not treated as
        // overlapping its own stored dates.
        String out = host.ok("""
                #{personCostsByPerson.rowIndex} = 0
                #{personCostManager.edit}

                #{personCostManager.current.cost} = 85
                #{personCostManager.save}
                """);
        assertFalse(out.contains(overlap));
        // Stretching the end date into the second period is refused. Editing row 0 again then
        // shows the stored dates unchanged, while the earlier cost change to 85 has been kept.
        assertTrue(host.ok("#{personCostManager.to} = 2024-05-06\n#{personCostManager.save}\n").contains(overlap));
        host.ok("#{personCostsByPerson.rowIndex} = 0\n#{personCostManager.edit}\n"); // the refused period is not stored
        assertEquals(java.sql.Date.valueOf("2024-01-01"), eval("#{personCostManager.since}"));
        assertEquals(java.sql.Date.valueOf("2024-04-01"), eval("#{personCostManager.to}"));
        assertEquals(85.0, eval("#{personCostsByPerson.wrappedData[0].cost}"));
    }
}
