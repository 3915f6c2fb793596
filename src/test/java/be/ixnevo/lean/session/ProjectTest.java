/*
 * Each test starts from a fresh TestHost in which a user logs in and creates project Alpha, and
 * then drives the project, methodology and category managers with EL scripts. Alpha's default
 * methodology supplies lanes Default and Bugs with their states, item types, roles and tags.
 * Scripts go through run, which uses host.ok to require that no request failed; where a failure is
 * the point, the test calls host.run directly and looks for "error:". Checks read single values
 * with eval or search the printed output, where evaluations appear as "#{expr} -> value" lines and
 * bean messages as lines built like message's result.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestHost;

/**
 * Projects and their methodology (example/projects.txt), through the host stand-in: Ada is logged in
 * and has created project Alpha with the default methodology (lanes Default and Bugs).
 */
public class ProjectTest {

    /**
     * The project is created in the same script as the login, and its default methodology gives
     * the two lanes Default and Bugs that the counts below rely on.
     */
    private static final String ALPHA = TestHost.ADA_LOGS_IN + """
            #{projectCreator.name} = Alpha
            #{projectCreator.create}
            """;

    /** Adds project Beta (empty methodology) beside Alpha, which stays selected. */
    private static final String BETA = """
            #{projectManager.add}
            #{projectManager.current.name} = Beta
            #{projectManager.create}
            """;

    /**
     * The tests rely on Beta being row 1 of allProjects once BETA has run; the row's id is what
     * gets selected.
     */
    private static final String SELECT_BETA = """
            #{allProjects.rowIndex} = 1
            #{projectSelection.select(allProjects.rowData.id)}
            """;

    /** Lane Default's page: laneSelection on the first lane. */
    private static final String DEFAULT_LANE = """
            #{allLanes.rowIndex} = 0
            #{laneSelection.laneId} = #{allLanes.rowData.id}
            """;

    /**
     * Built anew in setUp and closed in tearDown, so each test sees only Alpha plus what the test
     * adds.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Asserting the create outcome selectedProject here makes a broken fixture fail in setUp
        // rather than inside a test.
        assertTrue(run(ALPHA).contains("#{projectCreator.create} -> selectedProject"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Runs the script and checks that no request failed. */
    private String run(String script) throws Exception {
        // Steps that must succeed go through here, while scripts that are expected to fail call
        // host.run and look for "error:" themselves.
        return host.ok(script);
    }

    /**
     * Returns the value of one expression instead of printed output, so counts compare as numbers,
     * for example rowCount as 2.
     */
    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    /**
     * Raw bundle text, used where the output shows a localized default name such as the delivered
     * state or the Bugs lane.
     */
    private static String text(String key) {
        return ResourceBundle.getBundle("messages").getString(key);
    }

    /**
     * Prefixes the text with "message: " to match the form in which the output prints bean
     * messages.
     */
    private static String message(String key) {
        return "message: " + text(key);
    }

    // ---- one test per job

    @Test
    public void projectManagerCreatesSelectsEditsAndDeletes() throws Exception {
        // Adding Beta with create leaves Alpha as the current project, while createAndEdit makes
        // the new Gamma current. Edit and save rename Gamma, and delete removes the current
        // project, so the count goes from 3 to 2.
        run(BETA);
        assertEquals("Alpha", eval("#{project.name}"));
        run("#{projectManager.add}\n#{projectManager.current.name} = Gamma\n#{projectManager.createAndEdit}\n");
        assertEquals("Gamma", eval("#{project.name}"));
        run("#{projectManager.edit}\n#{projectManager.current.name} = Gamma 2\n#{projectManager.save}\n");
        assertEquals("Gamma 2", eval("#{project.name}"));
        assertEquals(3, eval("#{allProjects.rowCount}"));
        run("#{projectManager.delete}\n");
        assertEquals(2, eval("#{allProjects.rowCount}"));
    }

    @Test
    public void projectSelectionSelectsChecksAndClears() throws Exception {
        // checkProjectSelection returns null while Alpha is selected. emptySelection clears the
        // selection and returns its outcome, after which the check answers projectNotSelected
        // until SELECT_BETA picks Beta.
        run(BETA);
        assertNull(eval("#{projectSelection.checkProjectSelection}"));
        assertEquals("emptySelection", eval("#{projectSelection.emptySelection}"));
        assertEquals("projectNotSelected", eval("#{projectSelection.checkProjectSelection}"));
        run(SELECT_BETA);
        assertEquals("Beta", eval("#{project.name}"));
    }

    @Test
    public void aDismissedProjectLeavesTheNonDismissedList() throws Exception {
        // Dismissing Beta keeps it in allProjects, still 2, but drops it from
        // allNonDismissedProjects, down to 1; reactivating brings that list back to 2.
        run(BETA);
        run("#{allProjects.rowIndex} = 1\n#{utilities.dismiss(allProjects.rowData)}\n");
        assertEquals(2, eval("#{allProjects.rowCount}"));
        assertEquals(1, eval("#{allNonDismissedProjects.rowCount}"));
        run("#{allProjects.rowIndex} = 1\n#{utilities.reactivate(allProjects.rowData)}\n");
        assertEquals(2, eval("#{allNonDismissedProjects.rowCount}"));
    }

    /**
     * Core and Web appear at rows 0 and 1, and their short names equal their full names. The
     * non-recurrent and recurrent managers both set the project's default product: saving from the
     * first picks Core, choosing Web in the second and cancelling keeps Core, and saving from the
     * second gives Web.
     */
    @Test
    public void projectSettingsSetTheDefaultProductFromEitherList() throws Exception {
        for (String name : new String[] { "Core", "Web" }) {
            run("#{productManager.add}\n#{productManager.current.name} = " + name
                    + "\n#{productManager.current.shortName} = " + name + "\n#{productManager.current.color} = #FF8000\n#{productManager.create}\n");
        }
        run("#{nonRecurrentItemManager.editProjectSettings}\n");
        assertEquals(true, eval("#{nonRecurrentItemManager.editingProjectSettings}"));
        run("#{allProducts.rowIndex} = 0\n#{nonRecurrentItemManager.defaultProductId} = #{allProducts.rowData.id}\n#{nonRecurrentItemManager.saveProjectSettings}\n");
        assertEquals("Core", eval("#{project.defaultProduct.name}"));
        String choose = "#{recurrentItemManager.editProjectSettings}\n#{allProducts.rowIndex} = 1\n"
                + "#{recurrentItemManager.defaultProductId} = #{allProducts.rowData.id}\n";
        run(choose + "#{recurrentItemManager.cancelProjectSettingsEdit}\n");
        assertEquals("Core", eval("#{project.defaultProduct.name}"));
        run(choose + "#{recurrentItemManager.saveProjectSettings}\n");
        assertEquals("Web", eval("#{project.defaultProduct.name}"));
    }

    /**
     * Beta starts with an empty methodology. initMethod gives it one lane named Default, which
     * holds 8 states and 5 item types, plus 2 roles and 2 tags.
     */
    @Test
    public void initMethodFillsAnEmptyMethodologyWithOneLane() throws Exception {
        run(BETA + "\n" + SELECT_BETA + "\n#{methodChecker.initMethod}\n");
        assertEquals(1, eval("#{allLanes.rowCount}"));
        assertTrue(run(DEFAULT_LANE + "#{lane.name}\n").contains("#{lane.name} -> Default"));
        assertEquals(8, eval("#{allStates.rowCount}"));
        assertEquals(5, eval("#{allItemTypes.rowCount}"));
        assertEquals(2, eval("#{allRoles.rowCount}"));
        assertEquals(2, eval("#{allTags.rowCount}"));
    }

    /**
     * With no cost data the cost is 0.0 and the pattern is the bare "#,##0.00". Setting a currency
     * code puts it in front, and currencyRight moves it behind the number, as in "#,##0.00 EUR".
     */
    @Test
    public void costAndCurrencyPattern() throws Exception {
        assertEquals(0.0, eval("#{utilities.getCost(project)}"));
        assertEquals("#,##0.00", eval("#{utilities.getCurrencyPattern(project)}"));
        run("#{projectManager.edit}\n#{projectManager.current.currency} = EUR\n#{projectManager.save}\n");
        assertEquals("EUR #,##0.00", eval("#{utilities.getCurrencyPattern(project)}"));
        run("#{projectManager.edit}\n#{projectManager.current.currencyRight} = true\n#{projectManager.save}\n");
        assertEquals("#,##0.00 EUR", eval("#{utilities.getCurrencyPattern(project)}"));
    }

    /**
     * methodologySelection starts empty, and methodology then follows the project's own. Choosing
     * Beta's methodology by id makes roles and lanes empty. The tab states start on "lanes" and
     * "details" and keep the values assigned to them.
     */
    @Test
    public void methodologySelectionAndTabStates() throws Exception {
        assertNull(eval("#{methodologySelection.methodologyId}"));
        assertEquals(eval("#{project.methodology.id}"), eval("#{methodology.id}"));
        run(BETA);
        run("#{allProjects.rowIndex} = 1\n#{methodologySelection.methodologyId} = #{allProjects.rowData.methodology.id}\n");
        assertEquals(0, eval("#{allRoles.rowCount}"));
        assertEquals(0, eval("#{allLanes.rowCount}")); // the lanes follow the chosen methodology too
        assertEquals("lanes", eval("#{methodologyTabState.selectedTab}"));
        assertEquals("details", eval("#{laneTabState.selectedTab}"));
        run("#{methodologyTabState.selectedTab} = roles\n#{productTabState.selectedTab} = details\n");
        assertEquals("roles", eval("#{methodologyTabState.selectedTab}"));
        assertEquals("details", eval("#{productTabState.selectedTab}"));
    }

    /**
     * The new role and tag land at row 2, after the two defaults, and get the default colours
     * #8080FF and #FF4444 although the script sets none. The tag delete acts on the row chosen by
     * rowIndex, so tags go back to 2 while roles stay at 3.
     */
    @Test
    public void rolesAndTagsGoToTheListedMethodology() throws Exception {
        run("#{roleManager.add}\n#{roleManager.current.name} = Tester\n#{roleManager.create}\n");
        run("#{tagManager.add}\n#{tagManager.current.name} = Urgent\n#{tagManager.create}\n");
        String printed = run("""
                #{allRoles.rowIndex} = 2
                #{allRoles.rowData.name}
                #{allRoles.rowData.color}

                #{allTags.rowIndex} = 2
                #{allTags.rowData.name}
                #{allTags.rowData.color}
                #{tagManager.delete}
                """);
        assertTrue(printed.contains("#{allRoles.rowData.name} -> Tester\n#{allRoles.rowData.color} -> #8080FF"));
        assertTrue(printed.contains("#{allTags.rowData.name} -> Urgent\n#{allTags.rowData.color} -> #FF4444"));
        assertEquals(3, eval("#{allRoles.rowCount}"));
        assertEquals(2, eval("#{allTags.rowCount}"));
    }

    /**
     * Support gets order 3, after the two lanes of the default methodology. The bare
     * #{current.name} renames the lane that laneDetailsManager.edit opened, and the next printout
     * shows it as Customer support before the delete takes lanes back to 2.
     */
    @Test
    public void lanesAreAddedLastEditedAndDeleted() throws Exception {
        run("#{laneManager.add}\n#{laneManager.current.name} = Support\n#{laneManager.create}\n");
        String printed = run("""
                #{allLanes.rowIndex} = 2
                #{allLanes.rowData.order}
                #{laneDetailsManager.edit}
                #{current.name} = Customer support

                #{laneDetailsManager.save}
                """);
        assertTrue(printed.contains("#{allLanes.rowData.order} -> 3"));
        printed = run("#{allLanes.rowIndex} = 2\n#{allLanes.rowData.name}\n#{laneManager.delete}\n");
        assertTrue(printed.contains("-> Customer support"));
        assertEquals(2, eval("#{allLanes.rowCount}"));
    }

    /**
     * Archived joins the Default lane after its 8 states, so it sits at row 8 with order 9. Its
     * previous state is the default delivered state, and it has no next state.
     */
    @Test
    public void statesAreAddedSelectedEditedAndDeleted() throws Exception {
        run(DEFAULT_LANE + "#{stateManager.add}\n#{stateManager.current.name} = Archived\n"
                + "#{stateManager.current.color} = #C0C0C0\n#{stateManager.create}\n");
        String printed = run(DEFAULT_LANE + """
                #{allStates.rowIndex} = 8
                #{stateSelection.selectState(allStates.rowData)}
                #{state.order}
                #{stateManager.previous.name}
                #{stateManager.next}

                #{stateDetailsManager.edit}
                #{current.maxItems} = 3

                #{stateDetailsManager.save}
                """);
        assertTrue(printed.contains("#{state.order} -> 9\n#{stateManager.previous.name} -> " + text("def_methodology_delivered") + "\n#{stateManager.next} -> null"));
        assertEquals(3, eval("#{state.maxItems}"));
        // The delete acts on the state chosen earlier by selectState, Archived, and the list is
        // reached through DEFAULT_LANE again before counting, which brings it back to 8.
        run(DEFAULT_LANE + "#{stateManager.delete}\n");
        run(DEFAULT_LANE);
        assertEquals(8, eval("#{allStates.rowCount}"));
    }

    /**
     * The Default lane holds 4 item types and the new Epic makes 5; Epic's lane id is the selected
     * lane's, and create returns a null outcome.
     */
    @Test
    public void itemTypesOfALane() throws Exception {
        String printed = run(DEFAULT_LANE + """
                #{allItemTypes.rowCount}
                #{itemTypeManager.add}
                #{itemTypeManager.current.name} = Epic
                #{itemTypeManager.create}
                #{allItemTypes.rowCount}
                """);
        assertTrue(printed.contains("#{allItemTypes.rowCount} -> 4\n#{itemTypeManager.add}"));
        assertTrue(printed.contains("#{itemTypeManager.create} -> null\n#{allItemTypes.rowCount} -> 5"));
        assertEquals(eval("#{lane.id}"), eval("#{itemTypeManager.currentLaneId}"));
        // Epic (first by name) becomes recurrent and moves to lane Bugs
        run(DEFAULT_LANE + """
                #{allItemTypes.rowIndex} = 0
                #{itemTypeManager.edit}
                #{itemTypeManager.current.recurrent} = true
                #{allLanes.rowIndex} = 1
                #{itemTypeManager.currentLaneId} = #{allLanes.rowData.id}
                #{itemTypeManager.save}
                """);
        // Epic has left Default, so that lane is back to 4. The recurrent list now holds Epic plus
        // one recurrent type that was already there.
        assertEquals(4, eval("#{allItemTypes.rowCount}"));
        assertEquals(2, eval("#{allRecurrentItemTypes.size()}"));
        run("#{allLanes.rowIndex} = 1\n#{laneSelection.laneId} = #{allLanes.rowData.id}\n");
        run("#{allItemTypes.rowIndex} = 1\n#{itemTypeManager.delete}\n");
        // In Bugs, deleting row 1 leaves 1 type and 1 recurrent type.
        assertEquals(1, eval("#{allItemTypes.rowCount}"));
        assertEquals(1, eval("#{allRecurrentItemTypes.size()}"));
    }

    /**
     * State row 1 of the Default lane starts with 2 assignments. The new one, with role row 0 and
     * a comment, becomes row 2, where forReview is set, read back and then deleted.
     */
    @Test
    public void assignmentsOfAState() throws Exception {
        run(DEFAULT_LANE + "#{allStates.rowIndex} = 1\n#{stateSelection.selectState(allStates.rowData)}\n");
        assertEquals(2, eval("#{assignmentsByState.rowCount}"));
        run("""
                #{assignmentManager.add}
                #{allRoles.rowIndex} = 0
                #{assignmentManager.roleId} = #{allRoles.rowData.id}
                #{assignmentManager.current.comment} = Pair on it
                #{assignmentManager.create}
                """);
        assertEquals(3, eval("#{assignmentsByState.rowCount}"));
        String printed = run("""
                #{assignmentsByState.rowIndex} = 2
                #{assignmentManager.edit}
                #{assignmentManager.current.forReview} = true
                #{assignmentManager.save}

                #{assignmentsByState.rowIndex} = 2
                #{assignmentsByState.rowData.comment}
                #{assignmentsByState.rowData.forReview}
                #{assignmentManager.delete}
                """);
        assertTrue(printed.contains("-> Pair on it\n#{assignmentsByState.rowData.forReview} -> true"));
        assertEquals(2, eval("#{assignmentsByState.rowCount}"));
    }

    /** Backend > Database > Schema, and Frontend. */
    private static final String CATEGORIES = """
            #{categoriesInProjectManager.add}
            #{categoriesInProjectManager.current.name} = Backend
            #{categoriesInProjectManager.create}
            #{categoriesInProjectManager.add}
            #{categoriesInProjectManager.current.name} = Frontend
            #{categoriesInProjectManager.create}

            #{allCategoriesInProject.rowIndex} = 0
            #{categoriesInProjectManager.add}
            #{categoriesInProjectManager.current.name} = Database
            #{categoriesInProjectManager.setParentId(allCategoriesInProject.rowData.id)}
            #{categoriesInProjectManager.create}

            #{allCategoriesInProject.rowIndex} = 1
            #{categoriesInProjectManager.add}
            #{categoriesInProjectManager.current.name} = Schema
            #{categoriesInProjectManager.setParentId(allCategoriesInProject.rowData.id)}
            #{categoriesInProjectManager.create}
            """;

    /**
     * CATEGORIES leaves Backend and Frontend as the 2 roots among 4 categories. The test takes row
     * 0 as Backend and row 2 as Frontend, and moving Frontend under Backend through the parentId
     * property leaves 1 root.
     */
    @Test
    public void categoriesFormATree() throws Exception {
        run(CATEGORIES);
        assertEquals(2, eval("#{categoriesInProjectManager.rootCategories.size()}"));
        assertEquals(4, eval("#{allCategoriesInProject.rowCount}"));
        // Frontend goes under Backend
        String printed = run("""
                #{allCategoriesInProject.rowIndex} = 2
                #{categoriesInProjectManager.edit(allCategoriesInProject.rowData.id)}
                #{allCategoriesInProject.rowIndex} = 0
                #{categoriesInProjectManager.parentId} = #{allCategoriesInProject.rowData.id}
                #{categoriesInProjectManager.save}

                #{allCategoriesInProject.rowIndex} = 2
                #{allCategoriesInProject.rowData.parent.name}
                """);
        assertTrue(printed.contains("#{allCategoriesInProject.rowData.parent.name} -> Backend"));
        assertEquals(1, eval("#{categoriesInProjectManager.rootCategories.size()}"));
    }

    // ---- rules

    @Test
    public void hasMethodBeforeAndAfterInitMethod() throws Exception {
        assertEquals(true, eval("#{methodChecker.hasMethod}"));
        run(BETA + "\n" + SELECT_BETA);
        assertEquals(false, eval("#{methodChecker.hasMethod}"));
        assertTrue(host.run("#{projectManager.add}\n#{projectManager.create}\n").contains("error:")); // no name
        run("#{methodChecker.initMethod}\n");
        assertEquals(true, eval("#{methodChecker.hasMethod}"));
    }

    /**
     * With the two default lanes, row 0 cannot go up and row 1 cannot go down, and each refusal is
     * reported by a message. Moving row 1 up prints no message and puts Bugs first.
     */
    @Test
    public void theFirstLaneDoesNotGoHigherNorTheLastLower() throws Exception {
        assertTrue(run("#{allLanes.rowIndex} = 0\n#{laneManager.up}\n").contains(message("message_laneNotGoingHigher")));
        assertTrue(run("#{allLanes.rowIndex} = 1\n#{laneManager.down}\n").contains(message("message_laneNotGoingLower")));
        String printed = run("#{allLanes.rowIndex} = 1\n#{laneManager.up}\n\n#{allLanes.rowIndex} = 0\n#{allLanes.rowData.name}\n");
        assertFalse(printed.contains("message:"));
        assertTrue(printed.contains("#{allLanes.rowData.name} -> " + text("def_methodology_bugs")));
    }

    /**
     * The same rule holds for the 8 states of the Default lane: row 0 up and row 7 down are
     * refused, while row 7 up moves the delivered state to row 6. endsWith works because the name
     * is the last line printed.
     */
    @Test
    public void theFirstStateDoesNotGoHigherNorTheLastLower() throws Exception {
        assertTrue(run(DEFAULT_LANE + "#{allStates.rowIndex} = 0\n#{stateManager.up}\n").contains(message("message_stateNotGoingHigher")));
        assertTrue(run(DEFAULT_LANE + "#{allStates.rowIndex} = 7\n#{stateManager.down}\n").contains(message("message_stateNotGoingLower")));
        String printed = run(DEFAULT_LANE + "#{allStates.rowIndex} = 7\n#{stateManager.up}\n\n"
                + DEFAULT_LANE + "#{allStates.rowIndex} = 6\n#{allStates.rowData.name}\n");
        assertFalse(printed.contains("message:"));
        assertTrue(printed.endsWith("#{allStates.rowData.name} -> " + text("def_methodology_delivered") + "\n"));
    }

    /**
     * Deleting Backend also removes Database and Schema below it, so row 0 becomes Frontend and
     * only 1 category remains. startsWith and endsWith pick out the first and last printed name
     * lines.
     */
    @Test
    public void deletingACategoryDeletesItsSubCategories() throws Exception {
        run(CATEGORIES);
        String printed = run("""
                #{allCategoriesInProject.rowIndex} = 0
                #{allCategoriesInProject.rowData.name}
                #{categoriesInProjectManager.delete(allCategoriesInProject.rowData.id)}

                #{allCategoriesInProject.rowIndex} = 0
                #{allCategoriesInProject.rowData.name}
                """);
        assertTrue(printed.startsWith("#{allCategoriesInProject.rowData.name} -> Backend\n"));
        assertTrue(printed.endsWith("#{allCategoriesInProject.rowData.name} -> Frontend\n"));
        assertEquals(1, eval("#{allCategoriesInProject.rowCount}"));
    }
}
