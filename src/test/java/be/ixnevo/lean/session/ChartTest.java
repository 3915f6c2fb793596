/*
 * Tests the whiteboard, Gantt and burn-down charts and the what's-new lists by rendering them
 * through the TestHost and reading the returned SVG text. setUp stores the person with its own
 * EntityManager and commits. It then has the host log in and create Demo, and reopens a
 * transaction for the test. items() fills Demo with rows dated relative to the start instant and
 * commits. Tests that add rows afterwards begin and commit their own transaction. totals, y and
 * assertInOrder pull numbers, offsets and the order of texts out of the SVG.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.ActivityReport;
import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemActivityReport;
import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemType;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.PersonInProject;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Role;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.entity.Week;
import be.ixnevo.lean.utils.date.ISOCalendar;

/**
 * The board, the charts and what's new, drawn through the host. Ada creates project Demo
 * (she is its admin); its data is then written with dates weeks back, one change a week, at the
 * time of day of the test's start (k weeks ago is in the k-th week before this one):
 * - Login page (version 1.0 of product Lean, Ada is its Assignee): Requirements at 36 hours left
 *   8 weeks ago, then Design and develop, 4 hours less each week, and External QA at 4 now; Ada
 *   reported 4 hours on it in each of the last three weeks;
 * - Export to CSV (product Lean): Envisioning at 8 two weeks ago, waiting for the login page;
 * - Crash on save (bug): Reported at 4 two weeks ago, Fix at 0 a week ago, Fixed now.
 * Version 1.0 is due in two weeks; version 0.9 was released two days ago.
 */
public class ChartTest {

    /**
     * Milliseconds in a day. As a long it keeps products such as 7 * k * DAY and 14 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private TestHost host;
    /**
     * Taken once per test, so every date in the data is measured from the same instant.
     */
    private long now;
    /**
     * The test-side EntityManager stays open for the whole test. Its transaction is open whenever
     * the helpers persist, and it is committed before the host has to see the rows.
     */
    private EntityManager em;
    private Person ada;
    private Project demo;
    private Item login, export, crash;
    private Product lean;
    private Version v1, v09;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        now = System.currentTimeMillis();
        em = TestDatabase.begin();
        ada = person("Ada", "Lovelace", "AL", "ada");
        // Committed before the host logs in, so the host can find the person.
        em.getTransaction().commit();
        host.run(TestHost.logIn("ada") + "#{projectCreator.name} = Demo\n#{projectCreator.create}\n");
        // Reopened so that items() and the tests can persist. The project is read only now, after
        // the host has stored it, and getSingleResult requires it to be the only one.
        em.getTransaction().begin();
        demo = em.createQuery("SELECT p FROM Project p", Project.class).getSingleResult();
    }

    @After
    public void tearDown() {
        // Rolls back a transaction that a test left open, as setUp does in tests that never call
        // items().
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
        host.close();
    }

    private Person person(String first, String last, String initials, String login) {
        Person p = new Person(0, first, last, initials);
        p.setLogin(login);
        p.setPassword("secret");
        p.setEmail(login + "@example.org");
        em.persist(p);
        return p;
    }

    private Date weeksAgo(int k) {
        // Exactly 7 * k days before now, at the same time of day. For example weeksAgo(2) is now
        // minus 14 days.
        return new Date(now - 7 * k * DAY);
    }

    private <T> T named(Class<T> type, String jpql, String name) {
        // Looks up by the parameters m, Demo's methodology, and n, the given name. getSingleResult
        // throws unless exactly one row matches.
        return em.createQuery(jpql, type).setParameter("m", demo.getMethodology()).setParameter("n", name).getSingleResult();
    }

    private State state(String name) {
        return named(State.class, "SELECT s FROM State s WHERE s.lane.methodology = :m AND s.name = :n", name);
    }

    private ItemState state(Item item, String name, String state, double etc, Date when, Product product, Version version) {
        // Writes one ItemState authored by ada. The state is looked up by name within Demo's
        // methodology, and the short name is the item's id, so the item must already be persisted.
        ItemState is = new ItemState(0, ada, item, state(state));
        is.setName(name);
        is.setShortName(String.valueOf(item.getId()));
        is.setEtc(etc);
        is.setTimestamp(when);
        is.setProduct(product);
        is.setVersion(version);
        em.persist(is);
        return is;
    }

    private Item item(String type) {
        Item item = new Item();
        item.setProject(demo);
        item.setType(named(ItemType.class, "SELECT t FROM ItemType t WHERE t.lane.methodology = :m AND t.name = :n", type));
        em.persist(item);
        return item;
    }

    private Version version(Product product, String name, Date target, Date release) {
        Version v = new Version(0, name);
        v.setProduct(product);
        v.setTargetDate(target);
        v.setReleaseDate(release);
        em.persist(v);
        return v;
    }

    /** The data of the class comment, committed. */
    private void items() {
        lean = new Product(0, "Lean");
        lean.setShortName("LN");
        lean.setColor("#80C0FF");
        lean.setProject(demo);
        em.persist(lean);
        v1 = version(lean, "1.0", new Date(now + 14 * DAY), null);
        v09 = version(lean, "0.9", null, new Date(now - 2 * DAY));
        login = item("New feature");
        state(login, "Login page", "Requirements", 36, weeksAgo(8), lean, v1);
        // For k from 7 down to 1 the ETC is 4 + 4k, that is 32, 28, ..., 8. Between 36 eight weeks
        // ago and 4 now, it falls by 4 every week.
        for (int k = 7; k > 0; k--) {
            state(login, "Login page", "Design and develop", 4 + 4 * k, weeksAgo(k), lean, v1);
        }
        state(login, "Login page", "External QA", 4, weeksAgo(0), lean, v1);
        export = item("New feature");
        state(export, "Export to CSV", "Envisioning", 8, weeksAgo(2), lean, null);
        crash = item("Bug fix");
        // The bug has neither product nor version, which leaves it out of the product and version
        // charts.
        state(crash, "Crash on save", "Reported", 4, weeksAgo(2), null, null);
        state(crash, "Crash on save", "Fix", 0, weeksAgo(1), null, null);
        state(crash, "Crash on save", "Fixed", 0, weeksAgo(0), null, null);
        // Export to CSV waits for Login page from two weeks ago; the item Gantt test draws this
        // dependency.
        waits(export, login, weeksAgo(2));
        ItemRole assignee = new ItemRole();
        assignee.setPerson(ada);
        assignee.setItem(login);
        assignee.setRole(named(Role.class, "SELECT r FROM Role r WHERE r.methodology = :m AND r.name = :n", "Assignee"));
        assignee.setStartDate(weeksAgo(8));
        em.persist(assignee);
        // One report for each of the current and the two previous weeks. Each sits on a Week built
        // from ISOCalendar's week number and week year and carries 4 hours on Login page, 3 × 4 =
        // 12 hours in all.
        for (int k = 0; k < 3; k++) {
            Calendar day = new ISOCalendar();
            day.setTime(weeksAgo(k));
            Week week = new Week(0, day.get(Calendar.WEEK_OF_YEAR), day.getWeekYear());
            em.persist(week);
            ActivityReport report = new ActivityReport(0, ada, week);
            report.setProject(demo);
            report.setTimestamp(weeksAgo(k));
            em.persist(report);
            em.persist(new ItemActivityReport(0, login, report, 4));
        }
        em.getTransaction().commit();
    }

    /** Persists that dependant waits for dependsOn from start on, as Ada. */
    private void waits(Item dependant, Item dependsOn, Date start) {
        ItemDependancy dependancy = new ItemDependancy();
        dependancy.setDependant(dependant);
        dependancy.setDependsOn(dependsOn);
        dependancy.setCreator(ada);
        dependancy.setStartDate(start);
        em.persist(dependancy);
    }

    private String svg(String expression) throws Exception {
        return (String) host.eval(expression);
    }

    /** The totals written above the bars of a burn-down chart, period by period. */
    private static List<Integer> totals(String svg) {
        List<Integer> totals = new ArrayList<Integer>();
        // Collects, in document order, every number in a text element of font size 10 centred both
        // ways; other texts do not match the pattern.
        Matcher m = Pattern.compile("font-size='10' text-anchor='middle'\\s+alignment-baseline='middle'>(\\d+)<").matcher(svg);
        while (m.find()) {
            totals.add(Integer.valueOf(m.group(1)));
        }
        return totals;
    }

    private static void assertInOrder(String svg, String... texts) {
        // Each text must appear after the position of the previous one, starting from the start of
        // the SVG. The failure message names the text and the index after which it was sought.
        int at = -1;
        for (String text : texts) {
            int next = svg.indexOf(text, at + 1);
            assertTrue(text + " after index " + at, next > at);
            at = next;
        }
    }

    @Test
    public void whiteBoardShowsTheItemsInTheirStatesWithRolesAndHours() throws Exception {
        items();
        String board = svg("#{whiteBoard.generate}");
        // 16 = 12 reported hours + 4 still left on Login page, so 12 / 16 = 75 %. Crash on save,
        // now in Fixed, is not drawn as an item.
        assertInOrder(board, "Lane Default", "Envisioning", "Export to CSV", "Design and develop",
                "External QA", "Login page", "Ada Lovelace (Assignee)", "Completed 12.0 hours out of 16.0 hours (75.0 %)",
                "Release", "Lane Bugs", "Fixed");
        assertFalse(board.contains("Crash on save"));
        assertEquals(1235, host.eval("#{whiteBoard.getWidth(false)}"));
    }

    @Test
    public void theMiniBoardScalesEachLaneOnce() throws Exception {
        items();
        em.getTransaction().begin();
        // Four more items in Envisioning, next to Export to CSV, make five in that column.
        for (int k = 0; k < 4; k++) {
            state(item("New feature"), "Idea " + k, "Envisioning", 8, weeksAgo(1), null, null);
        }
        em.getTransaction().commit();
        // Switches the board to its mini mode before generate.
        host.run("#{whiteBoard.mini} = true\n");
        String board = svg("#{whiteBoard.generate}");
        // Each state column's tag ends with an id of 's' plus the state id. Its items run up to
        // the first '</g>' that is followed by a new group, and the last translate found gives the
        // lowest item's y.
        String column = "' id='s" + state("Envisioning").getId() + "'>";
        int columnAt = board.indexOf(column);
        int lastItemY = 0;
        Matcher item = Pattern.compile("<g transform='translate\\(\\d+,(\\d+)\\)'>").matcher(board.substring(columnAt, board.indexOf("</g>\n  <g", columnAt)));
        while (item.find()) {
            lastItemY = Integer.parseInt(item.group(1));
        }
        // the fifth item of Envisioning lies above the next lane (Bugs), in the board's own units
        assertTrue(y(board, column) + lastItemY + 40 < y(board, "' id='s" + state("Reported").getId() + "'>"));
    }

    @Test
    public void theBoardCountsOnlyTheItemsOfItsProject() throws Exception {
        items();
        em.getTransaction().begin();
        Project other = new Project();
        other.setName("Other");
        other.setMethodology(demo.getMethodology());
        // The other project shares Demo's methodology and group, so only the project filter keeps
        // its five items out of Demo's count.
        other.setGrp(demo.getGrp());
        em.persist(other);
        for (int k = 0; k < 5; k++) {
            Item idea = item("New feature");
            idea.setProject(other);
            state(idea, "Idea " + k, "Envisioning", 8, weeksAgo(1), null, null);
        }
        em.getTransaction().commit();
        // Demo has one item in Envisioning (at most 5): the other project's five don't count
        assertTrue(svg("#{whiteBoard.generate}").contains("class='column' onmouseover='hoverState(evt, " + state("Envisioning").getId() + ")"));
    }

    private static int y(String board, String column) {
        // The text just before the column marker ends with translate(x,y). The number after its
        // last comma, minus the final parenthesis, is the column's y.
        String translate = board.substring(0, board.indexOf(column));
        return Integer.parseInt(translate.substring(translate.lastIndexOf(',') + 1, translate.length() - 1));
    }

    @Test
    public void projectGanttHasABarPerCurrentItemAndFollowsAMove() throws Exception {
        items();
        assertEquals(10 + 5 + 20 * 2 + 25 + 20, host.eval("#{projectGantt.height}"));
        assertInOrder(svg("#{projectGantt.generate}"), "<a xlink:href", "Login page - Requirements", "Login page - Design and develop",
                "Login page - External QA");
        assertTrue(svg("#{projectGantt.generate}").contains("Export to CSV - Envisioning"));
        // tryMove takes the item and the target state from the ? line. The Gantt then shows Export
        // to CSV in Design and develop.
        host.run("?itemId=" + export.getId() + "&stateId=" + state("Design and develop").getId()
                + "\n#{nonRecurrentItemManager.tryMove}\n");
        assertTrue(svg("#{projectGantt.generate}").contains("Export to CSV - Design and develop"));
    }

    @Test
    public void versionGanttDrawsItsItemsUpToItsTargetDate() throws Exception {
        items();
        host.run("#{versionSelection.versionId} = " + v09.getId() + "\n#{versionDetailsManager.calculatedVelocity.velocity}\n");
        // extLinkImpl is set, then getWidth picks the version that the next generate draws, so the
        // order matters.
        host.run("#{versionGantt.extLinkImpl} = ANCHOR\n#{versionGantt.getWidth(" + v1.getId() + ")}\n");
        String chart = svg("#{versionGantt.generate}");
        // Only the version's own items appear; Export to CSV has no version.
        assertTrue(chart, chart.contains(": Target release date") && chart.contains("Login page - External QA"));
        assertFalse(chart.contains("Export to CSV"));
        assertTrue(chart.contains("Extrapolated")); // v1's own velocity, not that of the selected 0.9
        host.run("#{versionSelection.versionId} = " + v1.getId() + "\n");
        // Once v1 is selected, its velocity comes out negative, since Login page's hours left fall
        // over time.
        assertTrue((Double) host.eval("#{versionDetailsManager.calculatedVelocity.velocity}") < 0);
    }

    @Test
    public void versionGanttOfItemsWaitingForEachOtherIsStillDrawn() throws Exception {
        items();
        em.getTransaction().begin();
        // Login page now also waits for Export to CSV, which already waits for it, so the two wait
        // for each other.
        waits(login, export, weeksAgo(1));
        em.getTransaction().commit();
        host.run("#{versionGantt.extLinkImpl} = ANCHOR\n#{versionGantt.getWidth(" + v1.getId() + ")}\n");
        // no item can be extrapolated: the chart is drawn all the same
        assertTrue(svg("#{versionGantt.generate}").contains("Gantt chart of Lean v1.0"));
    }

    @Test
    public void itemGanttDrawsWhatTheItemWaitsForWithItsOwnVelocity() throws Exception {
        items();
        // itemSelection names the bug, but getWidth picks Export to CSV for the chart. The chart
        // draws Login page first, since Export to CSV waits for it.
        host.run("#{itemSelection.itemId} = " + crash.getId() + "\n#{itemGantt.extLinkImpl} = ANCHOR\n#{itemGantt.getWidth("
                + export.getId() + ")}\n");
        assertInOrder(svg("#{itemGantt.generate}"), "Login page", "Export to CSV", "dep_mouseover");
        assertEquals(8.0, host.eval("#{itemGantt.calculatedVelocity.totalMaxETC}")); // no hours burnt yet
        em.getTransaction().begin();
        // A second estimate of 4 now, after 8 two weeks ago, gives Export to CSV a falling ETC.
        state(export, "Export to CSV", "Envisioning", 4, weeksAgo(0), lean, null);
        em.getTransaction().commit();
        host.eval("#{itemGantt.getWidth(" + export.getId() + ")}");
        assertTrue(svg("#{itemGantt.generate}").contains("Extrapolated")); // the next page: the velocity now
    }

    @Test
    public void ganttEscapesStateNamesAndKeepsABlockedPartInPlace() throws Exception {
        items();
        // Renames the Requirements state to a name with angle brackets, which must come out
        // escaped in the SVG title.
        host.ok("#{stateSelection.stateId} = " + state("Requirements").getId()
                + "\n#{stateDetailsManager.edit}\n#{current.name} = Specs <draft>\n\n#{stateDetailsManager.save}\n");
        em.getTransaction().begin();
        Item idea = item("New feature");
        state(idea, "Idea", "Envisioning", 8, weeksAgo(3), lean, null);
        state(idea, "Idea", "Design and develop", 8, weeksAgo(1), lean, null);
        // Idea waits from two weeks ago. That is after its Envisioning started three weeks ago and
        // before Design and develop one week ago.
        waits(idea, login, weeksAgo(2));
        em.getTransaction().commit();
        String chart = svg("#{projectGantt.generate}");
        assertTrue(chart.contains("Login page - Specs &lt;draft&gt;</title>"));
        // blocked from the middle of Envisioning on: its transparent half comes before Design and develop
        assertInOrder(chart, "Idea - Envisioning", "Idea - Envisioning", "Idea - Design and develop");
    }

    @Test
    public void projectBurnDownStacksTheHoursLeftWeekByWeek() throws Exception {
        items();
        // Login page alone gives 36 to 16 up to three weeks ago. Two weeks ago: 12 + Export 8 +
        // Crash 4 = 24. A week ago: 8 + 8 + 0 = 16. Now: 4 + 8 + 0 = 12.
        assertEquals(List.of(36, 32, 28, 24, 20, 16, 24, 16, 12), totals(svg("#{projectBurnDownChart.generate}")));
    }

    @Test
    public void productBurnDownCountsTheProductItemsOnly() throws Exception {
        items();
        host.eval("#{productBurnDownChart.getWidth(" + lean.getId() + ")}");
        // Without the bug, the last three weeks give 12 + 8 = 20, 8 + 8 = 16 and 4 + 8 = 12.
        assertEquals(List.of(36, 32, 28, 24, 20, 16, 20, 16, 12), totals(svg("#{productBurnDownChart.generate}")));
    }

    @Test
    public void versionBurnDownRunsToTheTargetDate() throws Exception {
        items();
        host.eval("#{versionBurnDownChart.getWidth(" + v1.getId() + ")}");
        String chart = svg("#{versionBurnDownChart.generate}");
        // Only Login page belongs to v1, so its nine estimates 36 down to 4 stand alone.
        assertEquals(List.of(36, 32, 28, 24, 20, 16, 12, 8, 4), totals(chart));
        assertTrue(chart.contains(": Target release date</title>"));
    }

    @Test
    public void aSmallVersionWithAnExtraItemHasItsZeroLineInTheMiddle() throws Exception {
        items();
        em.getTransaction().begin();
        Version v2 = version(lean, "2.0", new Date(now + 14 * DAY), null);
        // Search is estimated before the baseline and Filter after it, so Filter is the item added
        // to the version.
        v2.setBaseline(weeksAgo(1));
        state(item("New feature"), "Search", "Requirements", 4, weeksAgo(2), lean, v2);
        state(item("New feature"), "Filter", "Requirements", 2, weeksAgo(0), lean, v2);
        em.getTransaction().commit();
        host.eval("#{versionBurnDownChart.getWidth(" + v2.getId() + ")}");
        assertTrue(svg("#{versionBurnDownChart.generate}").contains("<line x1='0' y1='200' x2='"));
    }

    @Test
    public void theAdminSeesTheMoveFunctionAndTheActuals() throws Exception {
        items();
        assertTrue(svg("#{whiteBoard.generate}").contains("function moveItemToState"));
        // Ada, the project's admin, sees each week's 4 reported hours as actuals.
        assertTrue(svg("#{projectBurnDownChart.generate}").contains("(4.0 hours, actuals = 4.00)"));
    }

    @Test
    public void aPlainMemberSeesNeither() throws Exception {
        items();
        em.getTransaction().begin();
        PersonInProject member = new PersonInProject();
        member.setPerson(person("Bob", "Baker", "BB", "bob"));
        member.setProject(demo);
        member.setStartDate(weeksAgo(1));
        em.persist(member);
        em.getTransaction().commit();
        // Bob logs in through the same host, so the charts that follow are drawn for him.
        assertTrue(host.run(TestHost.logIn("bob")).contains("#{authenticator.authenticate} -> true"));
        String board = svg("#{whiteBoard.generate}");
        assertFalse(board.contains("moveItemToState"));
        // Bob sees only the 4 hours left on Login page, not the completed share.
        assertTrue(board.contains("4.0 hours left") && !board.contains("Completed 12.0"));
        assertFalse(svg("#{projectBurnDownChart.generate}").contains("actuals"));
    }

    @Test
    public void anEmptyProjectHasANoDataBurnDown() throws Exception {
        // items() is not called, so Demo has no item states.
        assertTrue(svg("#{projectBurnDownChart.generate}").contains("No data to show"));
        assertEquals(200, host.eval("#{projectBurnDownChart.width}"));
    }

    @Test
    public void hoursThatFallEvenlyGiveTheirSlopeAsVelocity() throws Exception {
        items();
        // Nine estimates falling by exactly 4 each week give a slope of -4.0. The velocity string
        // shows its size as 4h 0m.
        assertEquals(-4.0, (Double) host.eval("#{itemBurnDownChart.getCalculatedVelocity(" + login.getId() + ")}"), 1e-9);
        assertEquals(List.of(36, 32, 28, 24, 20, 16, 12, 8, 4), totals(svg("#{itemBurnDownChart.generate}")));
        assertEquals("4h 0m", host.eval("#{itemBurnDownChart.getCalculatedVelocityString(" + login.getId() + ")}"));
    }

    @Test
    public void anItemNeverEstimatedHasABurnDownUpToItsLatestState() throws Exception {
        Item idea = item("Study");
        // An ETC of 0 in the only state. Committing here closes the transaction that setUp opened,
        // since items() is not used.
        state(idea, "Idea", "Requirements", 0, weeksAgo(1), null, null);
        em.getTransaction().commit();
        host.eval("#{itemBurnDownChart.getWidth(" + idea.getId() + ")}");
        assertTrue(svg("#{itemBurnDownChart.generate}").contains("] Idea (0.0 hours)"));
    }

    @Test
    public void whatsNewListsTheLastSevenDays() throws Exception {
        items();
        // Within the last seven days: 0.9 was released two days ago and Crash on save is
        // delivered. Login page's move from Design and develop to External QA is the single change
        // of state listed, and there are no client requests.
        assertEquals("""
                #{recentlyReleasedVersions[0].name} -> 0.9
                #{recentlyDeliveredItems[0].name} -> Crash on save
                #{recentlyChangedStateItems.size()} -> 1
                #{recentlyChangedStateItems[0].previousItemState.state.name} -> Design and develop
                #{recentlyChangedStateItems[0].itemState.name} -> Login page
                #{recentlyChangedStateItems[0].itemState.state.name} -> External QA
                #{recentlyChangedClientRequests} -> []
                """, host.run("""
                #{recentlyReleasedVersions[0].name}
                #{recentlyDeliveredItems[0].name}
                #{recentlyChangedStateItems.size()}
                #{recentlyChangedStateItems[0].previousItemState.state.name}
                #{recentlyChangedStateItems[0].itemState.name}
                #{recentlyChangedStateItems[0].itemState.state.name}
                #{recentlyChangedClientRequests}
                """));
    }
}
