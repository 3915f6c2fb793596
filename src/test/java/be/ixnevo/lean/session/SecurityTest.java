/*
 * Tests the project security model through a TestHost: setUp persists the persons ada and bob with
 * JPA, then, logged in as Ada, creates project Alpha and adds Bob to it with no role. Permission
 * checks go through may, which logs in as the given person before asking permission.hasPermission
 * for a target and an action, so each test can switch between Ada and Bob. giveBob logs in as Ada
 * and assigns Bob a group role of the selected project by name. Grants change through
 * security.addGrant, removeGrant and the templates, and the tests read back what each person may
 * do afterwards.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Project;

/**
 * The security model: Ada creates project Alpha and is its admin; Bob is a member of it
 * without a role. Through the host stand-in.
 */
public class SecurityTest {

    /**
     * The Item resource is found by position in the name-sorted list. theSecurityPage checks that
     * index 3 is Item, so a new resource sorting before Item would shift it.
     */
    private static final String ITEM = "security.resources[3].id"; // resources by name: ..., Client, ClientRequest, Item

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        EntityManager em = TestDatabase.begin();
        // Both persons are committed before any login, since logging in as ada or bob needs them
        // in the database.
        for (String login : new String[] { "ada", "bob" }) {
            Person p = new Person(0, login, login, login);
            p.setLogin(login);
            p.setPassword("secret");
            p.setEmail(login + "@example.org");
            em.persist(p);
        }
        em.getTransaction().commit();
        em.close();
        // otherPersons[0] is Bob, the only person besides Ada. The empty currentGroupRoles makes
        // him a member with no role.
        host.ok(TestHost.logIn("ada") + """
                #{projectCreator.name} = Alpha
                #{projectCreator.create}

                #{personsInProjectManager.add}
                #{personsInProjectManager.current.person} = #{personsInProjectManager.otherPersons[0]}
                #{personsInProjectManager.currentGroupRoles} =
                #{personsInProjectManager.create}
                """);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    private boolean may(String login, String target, String action) throws Exception {
        // Logs in first, so the answer is for that person in the selected project; later eval
        // calls run as that person too, which the checks after may rely on.
        host.ok(TestHost.logIn(login));
        return (Boolean) eval("#{permission.hasPermission('" + target + "', '" + action + "')}");
    }

    /** Ada gives Bob the project group role of that name (his person page). */
    private void giveBob(String role) throws Exception {
        // Bob is row 1 of the project's persons, after Ada, the creator. The role is looked up by
        // name in the current project; the word ROLE in the script is replaced by that name.
        host.ok(TestHost.logIn("ada") + """
                #{personSelection.selectPerson(allPersonsInProject.wrappedData[1].person)}
                #{personProjectRoleManager.add}
                #{personProjectRoleManager.groupRoleId} = #{security.findGroupRole('ROLE', project.id).id}
                #{personProjectRoleManager.create}
                """.replace("ROLE", role));
    }

    @Test
    public void createAProjectMakesTheCreatorItsAdmin() throws Exception {
        // create answers with navigation to selectedProject, and Beta becomes the current project,
        // with the template "All admin".
        assertTrue(host.ok("#{projectCreator.name} = Beta\n#{projectCreator.create}")
                .contains("#{projectCreator.create} -> selectedProject"));
        assertEquals("Beta", eval("#{project.name}"));
        assertEquals("All admin", eval("#{project.securityTemplateName}"));
        assertTrue((Boolean) eval("#{security.hasProjectAdmin(project.id)}"));
        host.ok("#{personSelection.selectPerson(person)}");
        // The creator's first role is Project Admin.
        assertEquals("Project Admin", eval("#{personRolesByPerson.wrappedData[0].role.name}"));
    }

    @Test
    public void theAdminIsGrantedAPlainMemberRefused() throws Exception {
        assertTrue(may("ada", "Item", "update"));
        assertTrue(may("ada", "ActivityReport", "read"));
        // Ada may read versions in exactly one project, Alpha.
        assertEquals(1, ((List<?>) eval("#{permission.findProjectsWithGrant('Version', 'read')}")).size());
        assertFalse(may("bob", "Item", "update"));
        assertFalse(may("bob", "Version", "read"));
        // Bob, a member without a role, has no grant in any project, so the list is empty.
        assertTrue(((List<?>) eval("#{permission.findProjectsWithGrant('Version', 'read')}")).isEmpty());
        // An unknown resource name is refused rather than raising an error.
        assertFalse((Boolean) eval("#{permission.hasPermission('Nothing', 'read')}"));
    }

    @Test
    public void filterSetByActionRemovesWhatIsGrantedAlsoForAnEntity() throws Exception {
        host.ok(TestHost.logIn("ada"));
        // The resolver is taken out of the host so that filterSetByAction can be called from Java
        // with a mutable set.
        MyPermissionResolver permission = (MyPermissionResolver) eval("#{permission}");
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            // getReference gives an uninitialized Hibernate proxy, whose class is a subclass of
            // Project; the filter must still treat it as the project Alpha.
            Object alpha = em.getReference(Project.class, eval("#{project.id}")); // a lazy proxy
            Set<Object> targets = new HashSet<Object>(List.of("Item", "Nothing", alpha));
            // Removes the targets Ada may update: Item by name and Alpha as an entity. The unknown
            // "Nothing" stays.
            permission.filterSetByAction(targets, "update");
            assertEquals(Set.of("Nothing"), targets);
        } finally {
            em.close();
        }
    }

    @Test
    public void theSecurityPage() throws Exception {
        assertTrue((Boolean) eval("#{security.hasSecurityModel(project.id)}"));
        // Nine resources, in name order.
        assertEquals(9, ((List<?>) eval("#{security.resources}")).size());
        assertEquals("Item", eval("#{security.resources[3].name}"));
        assertEquals(List.of("All admin", "Admin and members"), eval("#{security.templateNames}"));
        assertTrue((Boolean) eval("#{security.isGranted(project.id, " + ITEM + ", 'update')}"));
        host.ok("#{security.resetGrantsCache()}");
        // An unknown template name throws IllegalArgumentException, which the script output
        // reports as "error: " followed by the root cause.
        assertTrue(host.run("#{security.applyTemplate('Nobody', project.id)}")
                .contains("error: java.lang.IllegalArgumentException: Unknown security template"));
    }

    @Test
    public void aGrantAddedThenRemoved() throws Exception {
        host.ok("""
                #{groupRoleManager.add}
                #{groupRoleManager.current.name} = Developer
                #{groupRoleManager.create}
                """);
        giveBob("Developer");
        // The argument list shared by addGrant and removeGrant: the role id, Item's resource id
        // and the update action, closing the expression.
        String grant = "(security.findGroupRole('Developer', project.id).id, " + ITEM + ", 'update')}";
        host.ok("#{security.addGrant" + grant);
        assertTrue(may("bob", "Item", "update"));
        // Update does not imply read: only the update grant was given.
        assertFalse(may("bob", "Item", "read"));
        host.ok("#{security.removeGrant" + grant);
        assertFalse(may("bob", "Item", "update"));
    }

    @Test
    public void aTemplateAppliedChangesWhatARoleMayDo() throws Exception {
        // Removing one grant from Project Admin takes update on Item from Ada while her read on
        // Item stays; reapplying "All admin" restores it.
        host.ok("#{security.removeGrant(security.findGroupRole('Project Admin', project.id).id, " + ITEM + ", 'update')}");
        assertFalse(may("ada", "Item", "update"));
        assertTrue(may("ada", "Item", "read"));
        host.ok("#{security.applyTemplate('All admin', project.id)}");
        assertTrue(may("ada", "Item", "update"));
        // "Admin and members" adds the role Member: it reads everything and updates items only
        host.ok("#{security.applyTemplate('Admin and members', project.id)}");
        // The Member role exists only after "Admin and members" is applied, and giveBob finds
        // roles by name, so he is given it after the template.
        giveBob("Member");
        assertTrue(may("bob", "Version", "read"));
        assertTrue(may("bob", "Item", "update"));
        assertFalse(may("bob", "Version", "update"));
        // The project records the template applied last.
        assertEquals("Admin and members", eval("#{project.securityTemplateName}"));
    }

    @Test
    public void theClientSide() throws Exception {
        host.ok("""
                #{clientManager.add}
                #{clientManager.current.name} = Acme
                #{clientManager.current.shortName} = ACME
                #{clientManager.create}
                #{clientSelection.selectClient(clientManager.current)}
                """);
        assertEquals(List.of("Client admin", "Client admin and readers"), eval("#{security.clientTemplateNames}"));
        host.ok("#{security.applyClientTemplate('Client admin and readers', client.id)}");
        // The client template name is kept on the project.
        assertEquals("Client admin and readers", eval("#{project.clientTemplateName}"));
        assertEquals("Client Reader", eval("#{security.getClientGroupRoles(client.id)[1].name}"));
        // The Client Admin role exists (next line), but no person holds it yet.
        assertFalse((Boolean) eval("#{security.hasClientAdmin(client.id)}"));
        assertEquals("Client Admin", eval("#{security.getClientAdminRoleByProject(project.id).name}"));
        // Ada, the logged-in person, gets the client's role at index 0, after which the client has
        // an admin.
        host.ok("""
                #{personSelection.selectPerson(person)}
                #{personProjectRoleManager.add}
                #{personProjectRoleManager.groupRoleId} = #{security.getClientGroupRoles(client.id)[0].id}
                #{personProjectRoleManager.create}
                """);
        assertTrue((Boolean) eval("#{security.hasClientAdmin(client.id)}"));
    }

    @Test
    public void groupRolesAndAPersonsProjectRole() throws Exception {
        host.ok("""
                #{groupRoleManager.add}
                #{groupRoleManager.current.name} = Developer
                #{groupRoleManager.create}
                """);
        // Adding a role by hand changes the project's template name to "Custom".
        assertEquals("Custom", eval("#{project.securityTemplateName}"));
        assertEquals(3, eval("#{allGroupRoles.rowCount}"));
        // Row 1 is Developer; the rename shows in projectRoles at the same index.
        host.ok("""
                #{allGroupRoles.rowIndex} = 1
                #{groupRoleManager.edit}

                #{groupRoleManager.current.name} = Developers
                #{groupRoleManager.save}
                """);
        assertEquals("Developers", eval("#{projectRoles.wrappedData[1].name}"));
        giveBob("Developers");
        // personRolesByPerson lists Bob's roles because giveBob selected Bob.
        assertEquals("Developers", eval("#{personRolesByPerson.wrappedData[0].role.name}"));
        // a role with grants can be deleted; its grants go with it
        host.ok("#{security.addGrant(security.findGroupRole('Developers', project.id).id, " + ITEM + ", 'read')}");
        // Bob's assignment to Developers is deleted first, then the role at row 1 together with
        // its grant.
        host.ok("""
                #{personRolesByPerson.rowIndex} = 0
                #{personProjectRoleManager.delete}

                #{allGroupRoles.rowIndex} = 1
                #{groupRoleManager.delete}
                """);
        // Back to two roles, as before Developer was added.
        assertEquals(2, eval("#{projectRoles.rowCount}"));
    }
}
