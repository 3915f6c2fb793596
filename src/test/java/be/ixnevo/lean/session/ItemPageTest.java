/*
 * Checks the item page of an open item and the project's item table, starting in setUp from
 * ItemTest.start with two new-feature items added and the one at row 0 opened. Scripts go through
 * ItemTest's static helpers; last returns the value printed by a script's final line. Some tests
 * look past the page by querying the stored states or dependency rows directly. One test opens a
 * second Container on the same database to check that sort settings survive into a new login.
 */
package be.ixnevo.lean.session;

import static be.ixnevo.lean.session.ItemTest.NEW_FEATURE;
import static be.ixnevo.lean.session.ItemTest.addItem;
import static be.ixnevo.lean.session.ItemTest.last;
import static be.ixnevo.lean.session.ItemTest.open;
import static be.ixnevo.lean.session.ItemTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemTagState;
import host.Container;
import host.ScriptRunner;

/**
 * The item page and the project's item table (the second part of example/items.txt): Ada is logged
 * in with project Shop (see ItemTest) holding items Login (short name 0) and Search (1); Login is
 * open.
 */
public class ItemPageTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // The two items get short names 0 and 1 in creation order, which the suggest and
        // dependency tests search for.
        host = ItemTest.start();
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        open(host, 0);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    /** Ada's dependency on Search, as the page records it: she picks Search in the autocomplete. */
    private void loginWaitsForSearch() throws Exception {
        // The text 'sea' is expected to match Search only; its item id becomes what the open item
        // depends on.
        run(host, """
                #{itemDependancyDependantManager.add}
                #{itemDependancyDependantManager.current.dependsOn.id} = #{itemDependancyDependantManager.getRemainingItems('sea')[0].item.id}
                #{itemDependancyDependantManager.create}
                """);
    }

    @Test
    public void suggestFindsItemsByTextAndGivesTheChosenOnesLabel() throws Exception {
        // Without text both items are suggested; EAR matching exactly one item means matching
        // ignores case, since only Search contains those letters.
        assertEquals(2, eval("#{itemSuggest.itemStates.size()}"));
        assertEquals(1, eval("#{itemSuggest.getItemStates('EAR').size()}"));
        // Searching '1' finds the item with short name 1; choosing it gives a label of the short
        // name in brackets followed by the name, and sets itemId to that item.
        run(host, "#{itemSuggest.id} = #{itemSuggest.getItemStates('1')[0].id}\n");
        assertEquals("[1] Search", eval("#{itemSuggest.name}"));
        assertEquals(eval("#{itemSuggest.getItemStates('1')[0].item.id}"), eval("#{itemSuggest.itemId}"));
    }

    @Test
    public void dependenciesAreRecordedBothWays() throws Exception {
        // The open item is not offered as its own dependency, even when searched by its own name.
        assertEquals(0, eval("#{itemDependancyDependantManager.getRemainingItems('login').size()}"));
        loginWaitsForSearch();
        assertEquals(1, eval("#{allItemDependanciesDependant.rowCount}"));
        assertEquals("Search", last(host, "#{allItemDependanciesDependant.rowIndex} = 0",
                "#{utilities.getLastState(allItemDependanciesDependant.rowData.dependsOn).name}"));
        // Opening Search shows the same dependency from the dependsOn side.
        open(host, 1);
        assertEquals(1, eval("#{allItemDependanciesDependsOn.rowCount}"));
        run(host, "#{itemDependancyDependsOnManager.add}\n");
        // A new entry has an empty item name until a dependant id is set, after which it takes the
        // bracketed label.
        assertEquals("", eval("#{itemDependancyDependsOnManager.itemName}"));
        run(host, "#{itemDependancyDependsOnManager.current.dependant.id} = #{itemSuggest.getItemStates('login')[0].item.id}\n");
        assertEquals("[0] Login", eval("#{itemDependancyDependsOnManager.itemName}"));
    }

    @Test
    public void rolesAreGivenChangedAndRemoved() throws Exception {
        // Role row 1 is expected to be Reviewer and row 0 Assignee; the role is given to the
        // logged-in user.
        run(host, """
                #{itemRoleManager.add}
                #{allRoles.rowIndex} = 1
                #{itemRoleManager.currentRoleId} = #{allRoles.rowData.id}
                #{itemRoleManager.create}
                """);
        assertEquals("Reviewer", last(host, "#{allItemRoles.rowIndex} = 0", "#{allItemRoles.rowData.role.name}"));
        assertEquals("ada", last(host, "#{allItemRoles.rowIndex} = 0", "#{allItemRoles.rowData.person.login}"));
        run(host, """
                #{allItemRoles.rowIndex} = 0
                #{itemRoleManager.edit}
                #{allRoles.rowIndex} = 0
                #{itemRoleManager.currentRoleId} = #{allRoles.rowData.id}
                #{itemRoleManager.save}
                """);
        assertEquals("Assignee", last(host, "#{allItemRoles.rowIndex} = 0", "#{allItemRoles.rowData.role.name}"));
        run(host, "#{allItemRoles.rowIndex} = 0\n#{itemRoleManager.delete}\n");
        assertEquals(0, eval("#{allItemRoles.rowCount}"));
    }

    @Test
    public void tagCommentsAppendStatesAndKeepTheEarlierOnes() throws Exception {
        // The tag comes from the first tag row and is set through the state's itemtag.tag id.
        run(host, """
                #{itemTagManager.add}
                #{allTags.rowIndex} = 0
                #{itemTagManager.current.itemtag.tag.id} = #{allTags.rowData.id}
                #{itemTagManager.current.comment} = Waits
                #{itemTagManager.create}
                """);
        run(host, """
                #{allItemTags.rowIndex} = 0
                #{itemTagManager.edit}
                #{itemTagManager.current.comment} = Back on monday
                #{itemTagManager.save}
                """);
        // The edit appended a state, but the item still has one tag row, which shows the newest
        // comment.
        assertEquals(1, eval("#{allItemTags.rowCount}"));
        assertEquals("Back on monday", last(host, "#{allItemTags.rowIndex} = 0", "#{allItemTags.rowData.comment}"));
        run(host, "#{allItemTags.rowIndex} = 0\n#{itemTagManager.delete}\n");
        assertEquals(0, eval("#{allItemTags.rowCount}"));
        // Reading every ItemTagState by id gives three: both comments and a final removed state
        // written by delete, so no earlier state was overwritten.
        EntityManager em = TestDatabase.emf().createEntityManager();
        List<ItemTagState> states = em.createQuery("SELECT s FROM ItemTagState s ORDER BY s.id", ItemTagState.class)
                .getResultList();
        assertEquals("Waits", states.get(0).getComment());
        assertEquals("Back on monday", states.get(1).getComment());
        assertTrue(states.get(2).isRemoved());
        em.close();
    }

    @Test
    public void versionGetsItemsAddedRemovedAndDismissed() throws Exception {
        ItemTest.productAndVersion(host);
        run(host, "#{versionsByProduct.rowIndex} = 0\n#{versionSelection.versionId} = #{versionsByProduct.rowData.id}\n");
        // The project's default product is set to the selected product before Export is added, so
        // Export alone is expected among otherProductItems, not the two items added in setUp.
        run(host, "#{nonRecurrentItemManager.editProjectSettings}\n"
                + "#{nonRecurrentItemManager.defaultProductId} = #{productSelection.productId}\n"
                + "#{nonRecurrentItemManager.saveProjectSettings}\n");
        addItem(host, "Export", NEW_FEATURE);
        // The text comes from the messages bundle, so the assertion follows whatever the bundle
        // holds; addItem is expected to print it when no item was chosen.
        String message = ResourceBundle.getBundle("messages").getString("message_noItemToAddSelected");
        assertTrue(run(host, "#{itemFromVersionManager.addItem}\n").contains("message: " + message));
        assertEquals(1, eval("#{itemFromVersionManager.otherProductItems.size()}"));
        run(host, "#{itemFromVersionManager.itemToAddId} = #{itemFromVersionManager.otherProductItems[0].item.id}\n"
                + "#{itemFromVersionManager.addItem}\n");
        assertEquals(0, eval("#{itemFromVersionManager.otherProductItems.size()}"));
        assertEquals("Export", last(host, "#{allItemsByVersion.rowIndex} = 0", "#{allItemsByVersion.rowData.name}"));
        // Removing Export from the version returns it to otherProductItems, so index 0 finds it
        // again below.
        run(host, "#{allItemsByVersion.rowIndex} = 0\n#{itemFromVersionManager.removeItem}\n");
        assertEquals(0, eval("#{allItemsByVersion.rowCount}"));
        run(host, "#{itemFromVersionManager.itemToAddId} = #{itemFromVersionManager.otherProductItems[0].item.id}\n"
                + "#{itemFromVersionManager.addItem}\n");
        // Dismissing it from the version hides it there and from the project list, which drops to
        // the two setUp items.
        run(host, "#{allItemsByVersion.rowIndex} = 0\n#{itemFromVersionManager.dismissItem}\n");
        assertEquals(0, eval("#{allItemsByVersion.rowCount}"));
        assertEquals(2, eval("#{allNonRecurrentItemStates.rowCount}"));
    }

    @Test
    public void columnsAreChosenAndTheTableSortedByShortNameLast() throws Exception {
        assertEquals("[nrshortName]", eval("#{sortingBean.priorityList}").toString());
        // Shows Priority, hides Type, then assigns displayedColumns to itself so the list goes
        // through the property's setter.
        run(host, """
                #{projectTabState.setColumnDisplayed('Priority', true)}
                #{projectTabState.setColumnDisplayed('Type', false)}
                #{projectTabState.displayedColumns} = #{projectTabState.displayedColumns}
                """);
        assertEquals("[Short name, Name, State, ETC, Product or Version, Priority]",
                eval("#{projectTabState.displayedColumns}").toString());
        // firstSortItems orders the displayed columns differently, with Priority ahead of ETC.
        assertEquals("[Short name, Name, State, Priority, ETC, Product or Version]",
                eval("#{sortingBean.firstSortItems}").toString());
        // Sorting by priority descending puts nrpriority first with short name still the last key,
        // and the second level no longer offers Priority.
        run(host, "#{sortingBean.firstSortOption.label} = Priority\n#{sortingBean.firstSortOption.direction} = DESCENDING\n"
                + "#{sortingBean.sortTable}\n");
        assertEquals("[nrpriority, nrshortName]", eval("#{sortingBean.priorityList}").toString());
        assertEquals("DESCENDING", eval("#{sortingBean.getDirection('priority')}"));
        assertEquals("[Short name, Name, State, ETC, Product or Version]", eval("#{sortingBean.secondSortItems}").toString());
    }

    // ---- rules

    @Test
    public void endedDependencyIsKeptWithItsEndButNoLongerListed() throws Exception {
        loginWaitsForSearch();
        // Deleting the dependency only ends it: the row stays, with an end date and the deleting
        // user, but the list hides it.
        run(host, "#{allItemDependanciesDependant.rowIndex} = 0\n#{itemDependancyDependantManager.delete}\n");
        assertEquals(0, eval("#{allItemDependanciesDependant.rowCount}"));
        EntityManager em = TestDatabase.emf().createEntityManager();
        ItemDependancy ended = em.createQuery("SELECT d FROM ItemDependancy d", ItemDependancy.class).getSingleResult();
        assertNotNull(ended.getEndDate());
        assertEquals("ada", ended.getDeletor().getLogin());
        em.close();
    }

    @Test
    public void threeSortLevelsAreKeptAndReadBackInTheNextSession() throws Exception {
        run(host, """
                #{sortingBean.firstSortOption.label} = Priority
                #{sortingBean.firstSortOption.direction} = DESCENDING
                #{sortingBean.secondSortOption.label} = State
                #{sortingBean.secondSortOption.direction} = ASCENDING
                #{sortingBean.thirdSortOption.label} = Name
                #{sortingBean.thirdSortOption.direction} = DESCENDING
                #{sortingBean.sortTable}
                """);
        // A second Container on the same EntityManagerFactory, printing to a buffer, acts as a new
        // session; after only logging in, it must read back the three levels saved by the first
        // session.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Container next = new Container(new PrintStream(printed, true, "UTF-8"), TestDatabase.emf(),
                new File(System.getProperty("java.io.tmpdir")));
        // The finally block closes the second container even when an assertion fails.
        try {
            new ScriptRunner(next).run(new StringReader(ItemTest.LOG_IN));
            // Short name is appended after the three chosen keys; getDirection is called with
            // labels here, while another test uses a lower-case key.
            assertEquals("[nrpriority, nrstate, nrname, nrshortName]", next.eval("#{sortingBean.priorityList}").toString());
            assertEquals("State", next.eval("#{sortingBean.secondSortOption.label}"));
            assertEquals("ASCENDING", next.eval("#{sortingBean.getDirection('State')}"));
            assertEquals("DESCENDING", next.eval("#{sortingBean.getDirection('Name')}"));
        } finally {
            next.close();
        }
    }
}
