/*
 * Tests the weekly activity-report screens through the TestHost. Before every test, setUp runs a
 * script that logs the person in, creates project Demo and adds two items. Tests then open reports
 * on weeks picked by index from the manager's filteredWeeks list and log hours on items found by a
 * short text. They check action outcomes, manager values and rows read back with JPQL. Order
 * matters: report or an edit must open a report before log, because log adds its line to the
 * report currently open.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.Week;

/** Weekly activity reports: the grid, the reports, opening one, hours on items. */
public class ActivityReportTest {

    /** Ada registers, logs in and creates a project with the items Login page (ETC 8) and Signup page (ETC 5). */
    private static final String SETUP = TestHost.ADA_LOGS_IN + """
            #{projectCreator.name} = Demo
            #{projectCreator.create}

            """ + item("Login page", 8) + item("Signup page", 5);

    private TestHost host;

    /**
     * Builds the script for one new item: name and ETC, then by position the first lane, the
     * second item type and the first state from the lists the host exposes. create runs only after
     * all of these are set.
     */
    private static String item(String name, int etc) {
        return "#{nonRecurrentItemManager.add}\n#{nonRecurrentItemManager.current.name} = " + name
                + "\n#{nonRecurrentItemManager.current.etc} = " + etc
                + "\n#{laneSelection.laneId} = #{allLanes.wrappedData[0].id}"
                + "\n#{nonRecurrentItemManager.currentTypeId} = #{allItemTypes.wrappedData[1].id}"
                + "\n#{nonRecurrentItemManager.current.state} = #{allStates.wrappedData[0]}"
                + "\n#{nonRecurrentItemManager.create}\n\n";
    }

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The whole setup runs before every test, so each test starts from the same project with
        // Login page at ETC 8 and Signup page at ETC 5.
        host.run(SETUP);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A new report on the week filteredWeeks[w] of the grid's default ten weeks (9: this week); its outcome. */
    private String report(int w) throws Exception {
        // add starts a new report in the manager; moveTo then gives it a week and saves it. report
        // therefore differs from moveTo only in this first step.
        host.eval("#{activityReportManager.add}");
        return moveTo(w);
    }

    /** Gives the report being edited the week filteredWeeks[w] and saves it; the outcome. */
    private String moveTo(int w) throws Exception {
        // The week is given as a day: the first day of filteredWeeks[w], as a millisecond time.
        // saveAndEdit returns selectedActivityReport on success, or null followed by a message
        // when it refuses.
        return host.run("#{activityReportManager.weekDay} = #{utilities.getFirstDayOf(activityReportManager.filteredWeeks["
                + w + "]).time}\n#{activityReportManager.saveAndEdit}\n");
    }

    /** Logs hours in the open report on the item found by text, with a new ETC when given. */
    private String log(String text, double hours, Double etc) throws Exception {
        // The item is the first result of getProjectItemStates for the text; short texts such as
        // 'login' and 'sign' reach Login page and Signup page. updateItem runs after the id is set
        // and before the hours. A newETC line is added only when etc is not null.
        return host.run("#{itemActivityReportManager.add}\n#{itemActivityReportManager.itemId} = "
                + "#{itemActivityReportManager.getProjectItemStates('" + text + "')[0].item.id}\n"
                + "#{itemActivityReportManager.updateItem}\n#{itemActivityReportManager.current.nbrhours} = " + hours
                + "\n" + (etc == null ? "" : "#{itemActivityReportManager.newETC} = " + etc + "\n")
                + "#{itemActivityReportManager.create}\n");
    }

    private Object eval(String expression) throws Exception {
        return host.eval("#{" + expression + "}");
    }

    /**
     * Runs the JPQL in a fresh EntityManager and closes it in finally; results are read after it
     * closes.
     */
    private static <T> List<T> stored(String jpql, Class<T> type) {
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            return em.createQuery(jpql, type).getResultList();
        } finally {
            em.close();
        }
    }

    @Test
    public void gridShowsTheReportsOfTheWindow() throws Exception {
        report(8);
        report(5);
        assertEquals(10, eval("activityReportManager.filteredWeeks.size()"));
        assertEquals("AL", eval("activityReportManager.filteredPersons[0].initials"));
        // Only a week that has a report gives the person a non-null cell. Index 8 has one, index 7
        // has none.
        assertNotNull(eval("activityReportManager.getFilteredActivityReport(activityReportManager.filteredWeeks[8], person)"));
        assertNull(eval("activityReportManager.getFilteredActivityReport(activityReportManager.filteredWeeks[7], person)"));
        host.run("#{activityReportManager.startWeekDay} = #{utilities.getFirstDayOf(activityReportManager.filteredWeeks[7]).time}\n"
                + "#{activityReportManager.updateFilteredReports}\n");
        // Starting the window at index 7 leaves weeks 7, 8 and 9, so three weeks. Only the report
        // on index 8 falls inside; the one on index 5 drops out.
        assertEquals(3, eval("activityReportManager.filteredWeeks.size()"));
        assertEquals(1, eval("activityReportManager.filteredActivityReports.size()"));
    }

    @Test
    public void newReportIsStoredOnTheChosenWeekAndOpened() throws Exception {
        // Before any report is opened, the total hours are zero.
        assertEquals(0.0, eval("itemActivityReportManager.totalHours"));
        assertTrue(report(7).contains("saveAndEdit} -> selectedActivityReport"));
        // JOIN FETCH loads week and project together with the report, because they are read after
        // stored has closed its EntityManager.
        List<ActivityReport> ars = stored("SELECT ar FROM ActivityReport ar JOIN FETCH ar.week JOIN FETCH ar.project", ActivityReport.class);
        assertEquals(1, ars.size());
        ActivityReport ar = ars.get(0);
        assertEquals(eval("activityReportManager.filteredWeeks[7].id"), ar.getWeek().getId());
        assertEquals("Demo", ar.getProject().getName());
        assertNotNull(ar.getTimestamp());
        assertEquals(ar.getId(), eval("activityReportSelection.activityReport.id"));
    }

    @Test
    public void editedReportMovesToAnotherWeekAndIsDeletedWithItsHours() throws Exception {
        report(7);
        log("login", 2, null);
        // Row index 0 picks the first row of latestActivityReports, here the only report, before
        // edit or delete act on it.
        host.run("#{latestActivityReports.rowIndex} = 0\n#{activityReportManager.edit}\n");
        assertTrue(moveTo(4).contains("saveAndEdit} -> selectedActivityReport"));
        assertEquals(eval("activityReportManager.filteredWeeks[4].id"),
                stored("SELECT ar.week.id FROM ActivityReport ar", Long.class).get(0));
        host.run("#{latestActivityReports.rowIndex} = 0\n#{activityReportManager.delete}\n");
        assertTrue(stored("SELECT ar.id FROM ActivityReport ar", Long.class).isEmpty());
        // Deleting the report also removes the item hours that were logged on it.
        assertTrue(stored("SELECT iar.id FROM ItemActivityReport iar", Long.class).isEmpty());
    }

    @Test
    public void earlyJanuaryDaysAreFiledUnderTheLastWeekOfThePreviousYear() throws Exception {
        // The given day is a Sunday that falls before its year's first ISO week begins. It is
        // therefore filed under week 52 of the previous year, as the assertion expects.
        host.run("#{activityReportManager.add}\n#{activityReportManager.weekDay} = 2028-01-02\n#{activityReportManager.saveAndEdit}\n");
        assertEquals(List.of(2027, 52), stored("SELECT ar.week FROM ActivityReport ar", Week.class).stream()
                .flatMap(w -> List.of(w.getYear(), w.getNumber()).stream()).toList());
    }

    @Test
    public void aSecondReportForAReportedWeekIsRefused() throws Exception {
        // The refusal text is read from the messages bundle, so the checks follow its wording.
        String already = ResourceBundle.getBundle("messages").getString("message_actualsAlreadyReported");
        report(8);
        report(6);
        assertTrue(report(8).contains("saveAndEdit} -> null\nmessage: " + already));
        host.run("#{latestActivityReports.rowIndex} = 0\n#{activityReportManager.edit}\n");
        // Moving an existing report onto an already reported week is refused with the same
        // message.
        assertTrue(moveTo(8).contains("message: " + already));
        // Both reports keep their weeks, 8 then 6 in creation order, so neither refusal changed
        // any row.
        assertEquals(List.of(eval("activityReportManager.filteredWeeks[8].id"), eval("activityReportManager.filteredWeeks[6].id")),
                stored("SELECT ar.week.id FROM ActivityReport ar ORDER BY ar.id", Long.class));
    }

    @Test
    public void selectionOpensOrCreatesThePersonsReportOfAWeek() throws Exception {
        // select for a person and a week opens that person's report, creating it if none exists.
        // Running it twice still leaves a single report, on index 9.
        String open = "#{activityReportSelection.personId} = #{person.id}\n"
                + "#{activityReportSelection.weekId} = #{activityReportManager.filteredWeeks[9].id}\n"
                + "#{activityReportSelection.select(activityReportSelection.activityReport)}\n";
        assertTrue(host.run(open).contains("-> selectedActivityReport"));
        assertTrue(host.run(open).contains("-> selectedActivityReport"));
        assertEquals(List.of(eval("activityReportManager.filteredWeeks[9].id")),
                stored("SELECT ar.week.id FROM ActivityReport ar", Long.class));
    }

    @Test
    public void hoursOnAnItemWithoutRoleOfferARole() throws Exception {
        report(8);
        log("login", 3, null);
        assertEquals(true, eval("itemActivityReportManager.hasNoRole"));
        // The first entry of allRoles is given to the person on this item. Afterwards hasNoRole is
        // false, and a later line on the same item does not ask again.
        host.run("#{itemActivityReportManager.roleId} = #{allRoles.wrappedData[0].id}\n#{itemActivityReportManager.createRole}\n");
        assertEquals(false, eval("itemActivityReportManager.hasNoRole"));
        assertEquals(List.of("Assignee"), stored("SELECT ir.role.name FROM ItemRole ir", String.class));
        log("login", 1, null);
        assertEquals(false, eval("itemActivityReportManager.hasNoRole"));
        String select = ResourceBundle.getBundle("messages").getString("message_selectWorkItemWithAutocomplete");
        // Creating a line with no item chosen is refused with the autocomplete message. The row
        // count stays at the two lines already logged.
        assertTrue(host.run("#{itemActivityReportManager.add}\n#{itemActivityReportManager.create}\n").contains(select));
        assertEquals(2, eval("itemActivityReports.rowCount"));
    }

    @Test
    public void hoursOnTwoItemsAreSummedPerWeekAndPerPerson() throws Exception {
        report(8);
        log("login", 3, null);
        log("sign", 4.5, null);
        // 3 + 4.5 = 7.5 on index 8. Index 9 gets 2. The person's total over the window is 9.5.
        // Deleting row 0 of the open report removes its 2 hours, which leaves 7.5.
        assertEquals(7.5, eval("itemActivityReportManager.totalHours"));
        report(9);
        log("login", 2, null);
        assertEquals(2.0, eval("itemActivityReportManager.totalHours"));
        assertEquals(7.5, eval("activityReportManager.getTotalFilteredHoursFor(activityReportManager.filteredWeeks[8])"));
        assertEquals(2.0, eval("activityReportManager.getTotalFilteredHoursFor(activityReportManager.filteredWeeks[9])"));
        assertEquals(9.5, eval("activityReportManager.getTotalFilteredHoursFor(person)"));
        host.run("#{itemActivityReports.rowIndex} = 0\n#{itemActivityReportManager.delete}\n");
        assertEquals(7.5, eval("activityReportManager.getTotalFilteredHoursFor(person)"));
    }

    @Test
    public void aNewEstimateIsWrittenAsANewStateOfTheItem() throws Exception {
        report(8);
        // A new ETC of 6 on the login item writes a third ItemState, after the two written when
        // the items were created. Editing hours afterwards, with no new ETC, adds none.
        log("login", 3, 6.0);
        log("sign", 1, null);
        host.run("#{itemActivityReports.rowIndex} = 0\n#{itemActivityReportManager.edit}\n"
                + "#{itemActivityReportManager.current.nbrhours} = 4\n#{itemActivityReportManager.save}\n");
        List<ItemState> states = stored("SELECT s FROM ItemState s ORDER BY s.id", ItemState.class);
        assertEquals(3, states.size());
        assertEquals("Login page", states.get(2).getName());
        assertEquals(6.0, states.get(2).getEtc(), 0);
        assertEquals("Updated ETC", states.get(2).getComment());
        // Raising the first line from 3 to 4 hours gives 4 + 1 = 5 in the open report.
        assertEquals(5.0, eval("itemActivityReportManager.totalHours"));
    }
}
