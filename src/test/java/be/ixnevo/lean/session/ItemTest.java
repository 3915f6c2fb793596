/*
 * Tests work items on the project page and the item page, and provides the static helpers that
 * ItemPageTest imports. start stores a person with login ada, logs in and creates project Shop.
 * addItem and productAndVersion each seed data in one script, so tests reach a state by calling
 * them in order. run, last, open, history and row build script text and read answers from the
 * printed output, whose lines have the form expression, arrow, value; last takes the value after
 * the arrow.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.Person;

/**
 * Work items on the project page (the first part of example/items.txt), through the host stand-in:
 * Ada is logged in with a new project Shop, which has the default methodology. Its non-recurrent
 * item types by name: 0 Bug fix (lane Bugs), 1 Migration, 2 New feature, 3 Study (lane Default).
 */
public class ItemTest {

    /**
     * Indexes into nonRecurrentItemManager.types, kept as strings because addItem splices them
     * into script text; the quick-add test checks that index 0 is Bug fix.
     */
    static final String NEW_FEATURE = "2";
    static final String BUG_FIX = "0";

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A session where Ada (stored, ada/secret) has logged in and created project Shop. */
    static TestHost start() throws Exception {
        TestHost host = new TestHost();
        // The person is committed and the manager closed before logging in, so authenticate finds
        // a stored account.
        EntityManager em = TestDatabase.begin();
        Person ada = new Person(0, "Ada", "Lovelace", "AL");
        ada.setLogin("ada");
        ada.setPassword("secret");
        ada.setEmail("ada@example.org");
        em.persist(ada);
        em.getTransaction().commit();
        em.close();
        // LOG_IN is declared below but is a compile-time constant, so its value is already set
        // here.
        run(host, LOG_IN + "\n#{projectCreator.name} = Shop\n#{projectCreator.create}\n");
        return host;
    }

    /**
     * Also used by ItemPageTest to log a second container in as the same user.
     */
    static final String LOG_IN = "#{credentials.username} = ada\n#{credentials.password} = secret\n"
            + "#{authenticator.authenticate}\n";

    /** Runs the script, checks that no request failed and returns what it printed. */
    static String run(TestHost host, String script) throws Exception {
        return host.ok(script);
    }

    /** Runs the lines as one request and returns what its last line printed. */
    static String last(TestHost host, String... lines) throws Exception {
        // Trims the output and splits it on newlines, then returns what follows the first ' -> '
        // of the last line, 4 characters past its start: '#{x.name} -> Search' gives 'Search'.
        // Without an arrow, indexOf gives -1 and substring(3) drops the line's first three
        // characters instead of failing; empty output leaves one empty string, and substring(3)
        // throws.
        String[] printed = run(host, String.join("\n", lines) + "\n").trim().split("\n");
        String line = printed[printed.length - 1];
        return line.substring(line.indexOf(" -> ") + 4);
    }

    /** Quick add of an item of the given type (index in types), in the first state of its lane, etc 8. */
    static void addItem(TestHost host, String name, String type) throws Exception {
        // %2$s reuses the type argument in the state line, so the item starts in the first state
        // of its type's lane; etc is always 8.
        run(host, """
                #{nonRecurrentItemManager.add}
                #{nonRecurrentItemManager.current.name} = %s
                #{nonRecurrentItemManager.current.etc} = 8
                #{nonRecurrentItemManager.currentTypeId} = #{nonRecurrentItemManager.types[%s].id}
                #{nonRecurrentItemManager.current.state} = #{utilities.getFirstState(nonRecurrentItemManager.types[%2$s].lane.id)}
                #{nonRecurrentItemManager.create}
                """.formatted(name, type));
    }

    /** Product Web with version 1.0, the product selected. */
    static void productAndVersion(TestHost host) throws Exception {
        // The product id comes from the product just created, so createVersion adds 1.0 to it.
        run(host, """
                #{productManager.add}
                #{productManager.current.name} = Web
                #{productManager.current.shortName} = WEB
                #{productManager.current.color} = #4080ff
                #{productManager.create}
                #{productSelection.productId} = #{productManager.current.id}
                #{versionManager.newVersionName} = 1.0
                #{versionManager.createVersion}
                """);
    }

    /** Opens the item of the given row of the non-recurrent list on the item page, which shows it. */
    static void open(TestHost host, int row) throws Exception {
        // The page's current name is read in the same request, after itemSelection has taken the
        // row's item id.
        run(host, "#{allNonRecurrentItemStates.rowIndex} = " + row
                + "\n#{itemSelection.itemId} = #{allNonRecurrentItemStates.rowData.item.id}"
                + "\n#{itemDetailsManager.current.name}\n");
    }

    /** The number of states of the item open on the item page, which shows the item above them. */
    static String history(TestHost host) throws Exception {
        // The current name is read first so the size applies to the selected item; the count comes
        // back as printed text, such as "2".
        return last(host, "#{itemDetailsManager.current.name}", "#{itemDetailsManager.itemHistory.size()}");
    }

    /** A property of the latest state of the given row of the non-recurrent list. */
    private String row(int row, String property) throws Exception {
        // Returns printed text, so numbers and booleans come back as strings like "4.0" or
        // "false", and null as "null".
        return last(host, "#{allNonRecurrentItemStates.rowIndex} = " + row,
                "#{allNonRecurrentItemStates.rowData." + property + "}");
    }

    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    // ---- one test per job

    @Test
    public void quickAddOffersTheTypesWithoutASelectedRowAndOpensTheItemWithItsClientRequest() throws Exception {
        assertEquals(4, eval("#{nonRecurrentItemManager.types.size()}"));
        assertEquals("Bug fix", eval("#{nonRecurrentItemManager.types[0].name}"));
        assertEquals("Study", eval("#{nonRecurrentItemManager.types[3].name}"));
        run(host, "#{clientManager.add}\n#{clientManager.current.name} = Acme\n#{clientManager.current.shortName} = ACME\n"
                + "#{clientManager.create}\n");
        // Setting currentClientId before createAndEdit creates a client request for the new item;
        // the page then opens it in EDIT with that one request listed.
        String printed = run(host, """
                #{nonRecurrentItemManager.add}
                #{nonRecurrentItemManager.current.name} = Crash on save
                #{nonRecurrentItemManager.currentTypeId} = #{nonRecurrentItemManager.types[0].id}
                #{nonRecurrentItemManager.current.state} = #{utilities.getFirstState(nonRecurrentItemManager.types[0].lane.id)}
                #{nonRecurrentItemManager.currentClientId} = #{clientManager.current.id}
                #{nonRecurrentItemManager.createAndEdit}
                """);
        assertTrue(printed.contains("#{nonRecurrentItemManager.createAndEdit} -> itemSelected"));
        assertEquals("EDIT", eval("#{itemDetailsManager.action}"));
        assertEquals("Crash on save", eval("#{itemDetailsManager.current.name}"));
        assertEquals("Bug fix", eval("#{itemDetailsManager.current.item.type.name}"));
        assertEquals(1, eval("#{clientRequestsByItem.rowCount}"));
    }

    @Test
    public void itemPageCreatesAnItemBlankOrInAVersion() throws Exception {
        productAndVersion(host);
        // create without an argument starts a blank item; add stores it in Backlog, the first
        // state of the New feature lane, and makes it the selected item.
        run(host, """
                #{itemDetailsManager.create}
                #{itemDetailsManager.current.name} = Export
                #{itemDetailsManager.currentTypeId} = #{itemDetailsManager.types[2].id}
                #{itemDetailsManager.add}
                """);
        assertEquals("Backlog", eval("#{itemDetailsManager.current.state.name}"));
        assertEquals(eval("#{itemDetailsManager.current.item.id}"), eval("#{itemSelection.itemId}"));
        // create with a version row presets that version and its product; a Bug fix item starts in
        // Reported.
        run(host, """
                #{versionsByProduct.rowIndex} = 0
                #{itemDetailsManager.create(versionsByProduct.rowData)}
                #{itemDetailsManager.current.name} = Notes
                #{itemDetailsManager.currentTypeId} = #{itemDetailsManager.types[0].id}
                #{itemDetailsManager.add}
                """);
        assertEquals("Reported", eval("#{itemDetailsManager.current.state.name}"));
        assertEquals("1.0", eval("#{itemDetailsManager.current.version.name}"));
        assertEquals("Web", eval("#{itemDetailsManager.current.product.name}"));
        assertEquals(2, eval("#{allNonRecurrentItemStates.rowCount}"));
    }

    @Test
    public void editAppendsAStateCancelKeepsItAndCloseSendsTheItemToTheFinalState() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        open(host, 0);
        // With Login open, next is expected to be Search, the following row.
        assertEquals("Search", eval("#{itemDetailsManager.next.name}"));
        // Saving etc 6 with the first allowed next state appends the item's second state.
        run(host, """
                #{itemDetailsManager.edit(itemDetailsManager.current)}
                #{itemDetailsManager.current.etc} = 6
                #{itemDetailsManager.currentStateId} = #{itemDetailsManager.allNextStates[0].id}
                #{itemDetailsManager.save}
                """);
        run(host, """
                #{itemDetailsManager.edit(itemDetailsManager.current)}
                #{itemDetailsManager.current.etc} = 1
                #{itemDetailsManager.cancel}
                """);
        // The cancelled etc of 1 is dropped: etc stays 6.0, the state stays Requirements and the
        // history stays at two.
        assertEquals(6.0, eval("#{itemDetailsManager.current.etc}"));
        assertEquals("Requirements", eval("#{itemDetailsManager.current.state.name}"));
        assertEquals("2", history(host));
        // close returns the outcome itemClosed, moves the item to Delivered with etc 0.0 and drops
        // it from the default list, leaving one row.
        assertEquals("itemClosed", eval("#{itemDetailsManager.close}"));
        assertEquals("Delivered", eval("#{itemDetailsManager.current.state.name}"));
        assertEquals(0.0, eval("#{itemDetailsManager.current.etc}"));
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
    }

    @Test
    public void dismissedItemIsReactivated() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        // delete dismisses the item and hides it from the default list.
        run(host, "#{allNonRecurrentItemStates.rowIndex} = 0\n#{nonRecurrentItemManager.delete}\n");
        assertEquals(0, eval("#{allNonRecurrentItemStates.rowCount}"));
        run(host, "#{nonRecurrentItemManagerState.showDismissedItems} = true\n");
        // Reactivating from the list that includes dismissed items writes a state with comment
        // Reactivated; with the filter off again, the item is listed and no longer dismissed.
        assertEquals("Reactivated", last(host, "#{allNonRecurrentItemStates.rowIndex} = 0",
                "#{personalUtilities.reactivateItem(allNonRecurrentItemStates.rowData).comment}"));
        run(host, "#{nonRecurrentItemManagerState.showDismissedItems} = false\n");
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
        assertEquals("false", row(0, "item.dismissed"));
    }

    @Test
    public void inlineEditWritesANewStateAndLeavesTheStateNamesAlone() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        // The row's etc and state name are changed in place before updateItemState.
        run(host, """
                #{allNonRecurrentItemStates.rowIndex} = 0
                #{allNonRecurrentItemStates.rowData.etc} = 4
                #{allNonRecurrentItemStates.rowData.state.name} = Envisioning
                #{nonRecurrentItemManager.updateItemState(allNonRecurrentItemStates.rowData)}
                """);
        assertEquals("4.0", row(0, "etc"));
        assertEquals("Envisioning", row(0, "state.name"));
        open(host, 0);
        assertEquals("2", history(host));
        // The row shows the new values while the first history entry keeps etc 8.0 and state
        // Backlog, so the earlier state and its state's name are not overwritten.
        assertEquals(8.0, eval("#{itemDetailsManager.itemHistory[0].etc}"));
        assertEquals("Backlog", eval("#{itemDetailsManager.itemHistory[0].state.name}"));
    }

    @Test
    public void dragOnTheBoardMovesTheItemOnceIntoTheDroppedState() throws Exception {
        addItem(host, "Crash", BUG_FIX);
        Object itemId = eval("#{nonRecurrentItemManager.current.item.id}");
        // bugs is expression text, not a value; it is spliced into the next eval to get the state
        // after the first state of the Bug fix lane.
        String bugs = "utilities.getFirstState(nonRecurrentItemManager.types[0].lane.id)";
        Object confirm = eval("#{utilities.getNextState(" + bugs + ").id}");
        // itemId and stateId go as request parameters ahead of tryMove; sending the same move
        // twice must still leave two states, so a move into the item's current state adds nothing.
        String move = "?itemId=" + itemId + "&stateId=" + confirm + "\n#{nonRecurrentItemManager.tryMove}\n";
        run(host, move);
        run(host, move);
        open(host, 0);
        assertEquals("Confirm", eval("#{itemDetailsManager.current.state.name}"));
        assertEquals("2", history(host));
    }

    @Test
    public void productAndVersionAreSetOnlyWhenChangedOrTheItemIsClosed() throws Exception {
        productAndVersion(host);
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        // The edit sets row 0's product and its first version; it runs twice, but the history
        // stays at two, so the unchanged second save writes no state.
        String edit = """
                #{allNonRecurrentItemStates.rowIndex} = 0
                #{nonRecurrentItemManager.editedItemState} = #{allNonRecurrentItemStates.rowData}
                #{nonRecurrentItemManager.editedProductId} = #{productSelection.productId}
                #{nonRecurrentItemManager.editedVersionId} = #{nonRecurrentItemManager.productVersions[0].id}
                #{nonRecurrentItemManager.saveProductAndVersion}
                """;
        run(host, edit);
        run(host, edit);
        assertEquals("1.0", row(0, "version.name"));
        open(host, 0);
        assertEquals("2", history(host));
        // updateVersionAndClose on row 1 closes that item, which then leaves the default list.
        run(host, """
                #{allNonRecurrentItemStates.rowIndex} = 1
                #{nonRecurrentItemManager.editedItemState} = #{allNonRecurrentItemStates.rowData}
                #{nonRecurrentItemManager.updateVersionAndClose}
                """);
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
    }

    @Test
    public void velocityTotalsTheEstimatesOfTheCurrentItems() throws Exception {
        // With no items, velocity is Undefined.
        assertEquals("Undefined", eval("#{nonRecurrentItemManager.calculatedVelocity.velocityString}"));
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        run(host, """
                #{allNonRecurrentItemStates.rowIndex} = 0
                #{allNonRecurrentItemStates.rowData.etc} = 2
                #{nonRecurrentItemManager.updateItemState(allNonRecurrentItemStates.rowData)}
                """);
        // Two items of etc 8 give a maximum of 16; lowering one to 2 gives a current total of 2 +
        // 8 = 10, and velocity is expected to be negative.
        assertEquals(16.0, eval("#{nonRecurrentItemManager.calculatedVelocity.totalMaxETC}"));
        assertEquals(10.0, eval("#{nonRecurrentItemManager.calculatedVelocity.totalCurrentETC}"));
        assertTrue((Double) eval("#{nonRecurrentItemManager.calculatedVelocity.velocity}") < 0);
        assertEquals(eval("#{nonRecurrentItemManager.calculatedVelocity.velocityString}"),
                eval("#{nonRecurrentItemManager.calculatedVelocityString}"));
    }

    @Test
    public void recurrentItemsAreAddedEditedAndDismissedInTheirOwnList() throws Exception {
        // The recurrent list has one type of its own, Recurrent, apart from the four non-recurrent
        // ones.
        assertEquals(1, eval("#{recurrentItemManager.types.size()}"));
        assertEquals("Recurrent", eval("#{recurrentItemManager.types[0].name}"));
        // The first item takes its type and state from allRecurrentItemTypes, the second from
        // recurrentItemManager.types; both routes are expected to create an item.
        run(host, """
                #{recurrentItemManager.add}
                #{recurrentItemManager.current.name} = Backup
                #{recurrentItemManager.currentTypeId} = #{allRecurrentItemTypes[0].id}
                #{recurrentItemManager.current.state} = #{utilities.getFirstState(allRecurrentItemTypes[0].lane.id)}
                #{recurrentItemManager.create}
                """);
        assertEquals("itemSelected", last(host, "#{recurrentItemManager.add}",
                "#{recurrentItemManager.current.name} = Support",
                "#{recurrentItemManager.currentTypeId} = #{recurrentItemManager.types[0].id}",
                "#{recurrentItemManager.current.state} = #{utilities.getFirstState(recurrentItemManager.types[0].lane.id)}",
                "#{recurrentItemManager.createAndEdit}"));
        // Row 1 is edited in place; deleting row 0 then leaves one recurrent item, and the
        // non-recurrent list stays empty throughout.
        run(host, """
                #{allRecurrentItemStates.rowIndex} = 1
                #{allRecurrentItemStates.rowData.comment} = Fridays
                #{recurrentItemManager.updateItemState(allRecurrentItemStates.rowData)}
                """);
        assertEquals("Fridays", last(host, "#{allRecurrentItemStates.rowIndex} = 1", "#{allRecurrentItemStates.rowData.comment}"));
        run(host, "#{allRecurrentItemStates.rowIndex} = 0\n#{recurrentItemManager.delete}\n");
        assertEquals(1, eval("#{allRecurrentItemStates.rowCount}"));
        assertEquals(0, eval("#{allNonRecurrentItemStates.rowCount}"));
    }

    @Test
    public void closedItemsShowOnlyWithTheFinalStateFilter() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        // close sends row 0 to its final state, which hides it until showFinalStateItems is on;
        // the closed item then shows at row 0 in Delivered.
        run(host, "#{allNonRecurrentItemStates.rowIndex} = 0\n#{nonRecurrentItemManager.close}\n");
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
        run(host, "#{nonRecurrentItemManagerState.showFinalStateItems} = true\n");
        assertEquals(2, eval("#{allNonRecurrentItemStates.rowCount}"));
        assertEquals("Delivered", row(0, "state.name"));
    }

    @Test
    public void nextStateIsFirstProposedThenMade() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        String next = "#{allNonRecurrentItemStates.rowIndex} = 0\n"
                + "#{personalUtilities.goToNextState(allNonRecurrentItemStates.rowData)}\n";
        // The first goToNextState only proposes: the state stays Backlog and validationTargetState
        // becomes Requirements; the second call makes the move and clears the target, printed as
        // null.
        run(host, next);
        assertEquals("Backlog", row(0, "state.name"));
        assertEquals("Requirements", row(0, "validationTargetState.name"));
        run(host, next);
        assertEquals("Requirements", row(0, "state.name"));
        assertEquals("null", row(0, "validationTargetState"));
    }

    // ---- rules

    @Test
    public void shortNamesCountUpPerProject() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        assertEquals("0", row(0, "shortName"));
        assertEquals("1", row(1, "shortName"));
        // Creating project Other makes it the current project and starts its short names over at
        // 0; itemSeq is 1 after one item.
        run(host, "#{projectCreator.name} = Other\n#{projectCreator.create}\n");
        addItem(host, "Setup", NEW_FEATURE);
        assertEquals("0", row(0, "shortName"));
        assertEquals("Other", eval("#{project.name}"));
        assertEquals(1, eval("#{project.itemSeq}"));
    }

    @Test
    public void nextStateMovesIntoTheFinalStateAndNoFurther() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        // Moves the item straight to index 6 of the New feature lane's states, expected to be
        // Final QA.
        run(host, "?itemId=" + eval("#{nonRecurrentItemManager.current.item.id}") + "&stateId="
                + eval("#{utilities.getStates(nonRecurrentItemManager.types[2].lane)[6].id}")
                + "\n#{nonRecurrentItemManager.tryMove}\n");
        assertEquals("Final QA", row(0, "state.name"));
        // next reselects row 0 on the item page and advances its current state, printing the new
        // state's name.
        String next = "#{allNonRecurrentItemStates.rowIndex} = 0\n"
                + "#{itemSelection.itemId} = #{allNonRecurrentItemStates.rowData.item.id}\n"
                + "#{personalUtilities.goToNextState(itemDetailsManager.current).state.name}\n";
        run(host, next);
        assertEquals("Delivered", last(host, next));
        // Once Delivered, the item leaves the default list, so the final-state filter is turned on
        // to put it back at row 0; the extra call must leave it in Delivered.
        run(host, "#{nonRecurrentItemManagerState.showFinalStateItems} = true\n");
        assertEquals("Delivered", last(host, next));
        assertEquals("4", history(host));
    }

    @Test
    public void dismissedItemIsHiddenAndShownByTheFilter() throws Exception {
        addItem(host, "Login", NEW_FEATURE);
        addItem(host, "Search", NEW_FEATURE);
        // Dismissing row 1 leaves Login at row 0; the dismissed filter brings Search back at row
        // 1, flagged dismissed with comment Dismissed, and turning the filter off hides it again.
        run(host, "#{allNonRecurrentItemStates.rowIndex} = 1\n#{nonRecurrentItemManager.delete}\n");
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
        assertEquals("Login", row(0, "name"));
        run(host, "#{nonRecurrentItemManagerState.showDismissedItems} = true\n");
        assertEquals(2, eval("#{allNonRecurrentItemStates.rowCount}"));
        assertEquals("true", row(1, "item.dismissed"));
        assertEquals("Dismissed", row(1, "comment"));
        run(host, "#{nonRecurrentItemManagerState.showDismissedItems} = false\n");
        assertEquals(1, eval("#{allNonRecurrentItemStates.rowCount}"));
    }
}
