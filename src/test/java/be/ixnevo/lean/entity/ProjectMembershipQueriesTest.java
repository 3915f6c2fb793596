/*
 * Tests the named queries that tie people to projects. They cover a person's projects by
 * membership window and dismissal, a project's admins and a person's roles through group roles,
 * candidate people for a project and the filtered activity report grid. Each test persists its
 * rows through Fixture in a transaction that tearDown rolls back. Membership dates are set
 * relative to the current time, so the cases hold whenever the tests run.
 */
package be.ixnevo.lean.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;

/** The projects of a person, with and without dismissed ones, and the roles held in a project. */
public class ProjectMembershipQueriesTest {

    /**
     * A long, so n * DAY in days() is computed in long: thirty days is about 2.6 billion
     * milliseconds, past the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private EntityManager em;
    private Fixture f;
    private Person me;

    @Before
    public void setUp() {
        em = TestDatabase.begin();
        f = new Fixture(em);
        me = f.person();
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    private static Date days(int n) {
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    private List<String> names(String query) {
        List<String> names = new ArrayList<String>();
        for (Object p : em.createNamedQuery(query).setParameter("personId", me.getId()).getResultList()) {
            names.add(((Project) p).getName());
        }
        return names;
    }

    @Test
    public void projectsOfAPerson() {
        // Each project covers one case, and the letter prefixes put the expected names in
        // alphabetical order.
        Project dismissed = f.project("A dismissed");
        dismissed.setDismissed(true);
        f.member(me, dismissed, days(-10), null);
        Project current = f.project("B current");
        // B has an ended membership and an open one, and it must still appear only once.
        f.member(me, current, days(-30), days(-20));
        f.member(me, current, days(-10), null);
        // C ended a day ago and D ends in five days, so only D counts as current. F belongs to
        // another person, and E has no member at all.
        f.member(me, f.project("C ended"), days(-10), days(-1));
        f.member(me, f.project("D ending later"), days(-10), days(5));
        f.project("E not a member");
        f.member(f.person(), f.project("F someone else's"), days(-10), null);
        em.flush();

        assertEquals(Arrays.asList("B current", "D ending later"), names("Project.findByPerson"));
        assertEquals(Arrays.asList("A dismissed", "B current", "D ending later"),
                names("Project.findIncludingDismissedByPerson"));
    }

    private GroupRole role(Project p, String name) {
        GroupRole gr = new GroupRole();
        gr.setName(name);
        gr.setGrp(p.getGrp());
        return f.persist(gr);
    }

    private PersonRole give(Person person, GroupRole role) {
        PersonRole pr = new PersonRole();
        pr.setRole(role);
        pr.setPerson(person);
        return f.persist(pr);
    }

    @Test
    public void rolesAndAdminsOfAProject() {
        Project project = f.project("Roles");
        Project other = f.project("Other");
        Person developer = f.person(), otherAdmin = f.person();
        GroupRole admin = role(project, "Project Admin");
        GroupRole dev = role(project, "Developer");
        give(me, admin);
        give(me, dev);
        give(developer, dev);
        give(me, role(other, "Tester"));
        // otherAdmin holds a role with the same name in the other project's group, and must not be
        // listed as an admin of this project.
        give(otherAdmin, role(other, "Project Admin"));
        em.flush();

        List<?> admins = em.createNamedQuery("Project.findProjectAdmins")
                .setParameter("projectId", project.getId()).getResultList();
        assertEquals(Arrays.asList(me), admins);

        List<Long> roles = new ArrayList<Long>();
        for (Object o : em.createNamedQuery("PersonRole.findByProjectAndPerson")
                .setParameter("projectId", project.getId()).setParameter("personId", me.getId()).getResultList()) {
            roles.add(((PersonRole) o).getRole().getId());
        }
        // The expected order puts the Developer role before Project Admin, although Project Admin
        // was created first.
        assertEquals(Arrays.asList(dev.getId(), admin.getId()), roles);
    }

    @Test
    public void dismissedPeopleAreNoCandidatesForAProject() {
        Project project = f.project("Candidates");
        Person dismissed = f.person();
        // Dismissal is set after persisting, and the flush writes the change before the query
        // runs.
        dismissed.setDismissed(true);
        em.flush();
        List<?> candidates = em.createNamedQuery("Person.findNotInProject")
                .setParameter("projectId", project.getId()).getResultList();
        assertTrue(candidates.contains(me));
        assertFalse(candidates.contains(dismissed));
    }

    @Test
    public void theReportGridKeepsMembersOnly() {
        Project project = f.project("Grid");
        Person outsider = f.person();
        // Only me becomes a member, with no end date; outsider reports in the same week without
        // any membership.
        f.member(me, project, Fixture.at(1, 0), null);
        Week week = f.week(2020, 10);
        List<ActivityReport> reports = new ArrayList<ActivityReport>();
        for (Person p : Arrays.asList(me, outsider)) {
            ActivityReport ar = new ActivityReport(0, p, week);
            ar.setProject(project);
            ar.setTimestamp(new Date());
            reports.add(f.persist(ar));
        }
        em.flush();
        // weeks 9 to 11 of 2020: Monday 24 February to Sunday 15 March
        List<?> grid = em.createNamedQuery("ActivityReport.findExtendedFilteredReports")
                .setParameter("projectId", project.getId())
                .setParameter("startWeekYear", 2020).setParameter("startWeekNumber", 9)
                .setParameter("endWeekYear", 2020).setParameter("endWeekNumber", 11)
                .setParameter("startDate", Fixture.at(55, 0)).setParameter("endDate", Fixture.at(75, 0))
                .getResultList();
        // Only the first report, the one by the member, is expected back.
        assertEquals(reports.subList(0, 1), grid);
    }
}
