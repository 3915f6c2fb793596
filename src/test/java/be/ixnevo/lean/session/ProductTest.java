/*
 * Each test rebuilds the same fixture by running SETUP through a fresh TestHost and then drives
 * the product, version and item beans with more scripts. A script is a series of EL lines, where
 * "#{x} = v" assigns and "#{x}" evaluates. Results are checked three ways: host.eval returns a
 * value, host.run returns printed output with "expression} -> value" and "error: " lines, and
 * stored opens its own EntityManager to query what reached the database. The builder helpers only
 * produce script text, so the order in which SETUP joins them is the order the steps run, and that
 * order decides which product ends up selected.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Version;

/** Products and versions: lists, details, velocity, counts and the release notes PDF. */
public class ProductTest {

    /**
     * Index 0 of the products list, used inside EL expressions; the tests expect Engine here and
     * Portal at index 1, the order in which SETUP creates them.
     */
    private static final String ENGINE = "allProducts.wrappedData[0]";
    private static final String PORTAL = "allProducts.wrappedData[1]";

    /**
     * Ada's project with the products Engine and Portal; Engine 1.0 holds Gears (ETC 16) and Pistons
     * (8), Portal 2.0 holds Cart (12); Engine is the selected product.
     */
    private static final String SETUP = TestHost.ADA_LOGS_IN + """
            #{projectCreator.name} = Demo
            #{projectCreator.create}

            """ + product("Engine") + product("Portal") + version(PORTAL, "2.0") + version(ENGINE, "1.0")
            + item("Gears", 16, 0) + item("Pistons", 8, 0) + item("Cart", 12, 1);

    /**
     * Recreated before each test and closed after it, so no session state carries over between
     * tests.
     */
    private TestHost host;

    /**
     * Builds the script that adds a product with the given name, a short name made of its first
     * two characters and a fixed colour; for "Engine" the short name is "En", and a name shorter
     * than two characters makes substring throw.
     */
    private static String product(String name) {
        return "#{productManager.add}\n#{productManager.current.name} = " + name
                + "\n#{productManager.current.shortName} = " + name.substring(0, 2)
                + "\n#{productManager.current.color} = #FFFF60\n#{productManager.create}\n\n";
    }

    /** Selects the product and adds a version to it by the quick add. */
    private static String version(String product, String name) {
        // The select call stays in effect after the version is created, so the later call
        // version(ENGINE, "1.0") in SETUP is what leaves Engine as the selected product for the
        // tests. The name goes in through the quick-add property newVersionName, not through
        // versionManager.current.
        return "#{productSelection.select(" + product + ")}\n"
                + "#{versionManager.newVersionName} = " + name + "\n#{versionManager.createVersion}\n\n";
    }

    /** An item in the first version of allProducts[p]. */
    private static String item(String name, int etc, int p) {
        // The right-hand sides are EL expressions themselves, so ids are looked up when the script
        // runs: the item goes to the first lane, the second item type, the second state and the
        // first version of product p. For item("Cart", 12, 1) the product is
        // allProducts.wrappedData[1], which is Portal, and the version is Portal's first version,
        // 2.0.
        String product = "allProducts.wrappedData[" + p + "]";
        return "#{itemDetailsManager.create}\n#{itemDetailsManager.current.name} = " + name
                + "\n#{itemDetailsManager.current.etc} = " + etc
                + "\n#{laneSelection.laneId} = #{allLanes.wrappedData[0].id}"
                + "\n#{itemDetailsManager.currentTypeId} = #{allItemTypes.wrappedData[1].id}"
                + "\n#{itemDetailsManager.currentStateId} = #{allStates.wrappedData[1].id}"
                + "\n#{itemDetailsManager.productId} = #{" + product + ".id}"
                + "\n#{itemDetailsManager.versionId} = #{productManager.getVersions(" + product + ")[0].id}"
                + "\n#{itemDetailsManager.add}\n\n";
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test, then the full SETUP script, so each test starts from the same two
        // products, two versions and three items.
        host = new TestHost();
        host.run(SETUP);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the entities of the given type that match a raw JPQL condition; the condition "1 =
     * 1" returns them all. The query runs on a new EntityManager that is closed in the finally
     * block, so it reads the database through a context of its own and not through the host.
     */
    private static <T> List<T> stored(Class<T> type, String where) {
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            // The simple class name serves as the JPQL entity name: stored(Product.class, "x.name
            // = 'Portal 2'") runs SELECT x FROM Product x WHERE x.name = 'Portal 2'.
            return em.createQuery("SELECT x FROM " + type.getSimpleName() + " x WHERE " + where, type).getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Reads the text behind a key of the "messages" bundle, so the assertions follow the bundle's
     * wording rather than fixed strings.
     */
    private static String message(String key, String... args) {
        String text = ResourceBundle.getBundle("messages").getString(key);
        // MessageFormat is applied only when arguments are given. The tests pass a regex such as
        // \d+h \d+m as the argument, so message("global_to_perform_per_weekday", ...) yields a
        // pattern for String.matches.
        return args.length == 0 ? text : java.text.MessageFormat.format(text, (Object[]) args);
    }

    /**
     * Points the version selection at the first version of the given product expression and, in
     * the same run, evaluates the details bean's current name; the printed output is discarded.
     */
    private void selectVersion(String product) throws Exception {
        host.run("#{versionSelection.versionId} = #{productManager.getVersions(" + product + ")[0].id}\n"
                + "#{versionDetailsManager.current.name}\n");
    }

    /**
     * The plain list holds the two stored products, while the WithNotDefined list adds a third row
     * at index 2 that carries the product_undefined text. Editing row 1 of that list renames
     * Portal, and getVersions on it still returns its single version afterwards.
     */
    @Test
    public void productsAreListedWithTheUndefinedRowAndEdited() throws Exception {
        assertEquals(2, host.eval("#{allProducts.rowCount}"));
        assertEquals(3, host.eval("#{allProductsWithNotDefined.rowCount}"));
        assertEquals(message("product_undefined"), host.eval("#{allProductsWithNotDefined.wrappedData[2].name}"));
        host.run("#{allProductsWithNotDefined.rowIndex} = 1\n#{productManager.edit}\n"
                + "#{productManager.current.name} = Portal 2\n#{productManager.save}\n");
        assertEquals(1, stored(Product.class, "x.name = 'Portal 2'").size());
        assertEquals(1, ((List<?>) host.eval("#{productManager.getVersions(" + PORTAL + ")}")).size());
    }

    /**
     * Row 2 is the undefined row; saving it prints an error, and the product table still holds
     * only Engine and Portal.
     */
    @Test
    public void theUndefinedRowIsNeverStored() throws Exception {
        String out = host.run("#{allProductsWithNotDefined.rowIndex} = 2\n#{productManager.edit}\n#{productManager.save}\n");
        assertTrue(out.contains("error: "));
        assertEquals(2, stored(Product.class, "1 = 1").size());
    }

    /**
     * Engine is current because SETUP selected it last. Edit answers with the outcome
     * productSelected, and saving a new short name writes it to the stored product.
     */
    @Test
    public void aSelectedProductIsShownAndEdited() throws Exception {
        assertEquals("Engine", host.eval("#{productDetailsManager.current.name}"));
        assertEquals("productSelected", host.eval("#{productDetailsManager.edit}"));
        host.run("#{productDetailsManager.current.shortName} = EN\n#{productDetailsManager.save}\n");
        assertEquals(1, stored(Product.class, "x.shortName = 'EN'").size());
    }

    /**
     * The added version goes to the selected product, Engine, which then lists 0.9 and 1.0. The
     * script expects 1.0 at row 1, where it is renamed to 1.1, and 0.9 at row 0, where it is
     * deleted; the count of two is checked before the delete.
     */
    @Test
    public void versionsAreAddedToTheSelectedProductRenamedAndDeleted() throws Exception {
        host.run("#{versionManager.add}\n#{versionManager.current.name} = 0.9\n#{versionManager.create}\n\n"
                + "#{versionsByProduct.rowIndex} = 1\n#{versionManager.edit}\n#{versionManager.current.name} = 1.1\n"
                + "#{versionManager.save}\n");
        assertEquals(2, host.eval("#{versionsByProduct.rowCount}"));
        assertEquals(1, stored(Version.class, "x.name = '1.1' AND x.product.name = 'Engine'").size());
        host.run("#{versionsByProduct.rowIndex} = 0\n#{versionManager.delete}\n");
        assertEquals(0, stored(Version.class, "x.name = '0.9'").size());
    }

    /**
     * With the selection cleared by select(null), the quick add has no product, so createVersion
     * prints an error and no 0.1 version is stored.
     */
    @Test
    public void aVersionWithoutProductIsNotStored() throws Exception {
        host.run("#{productSelection.select(null)}\n");
        assertTrue(host.run("#{versionManager.newVersionName} = 0.1\n#{versionManager.createVersion}\n").contains("error: "));
        assertEquals(0, stored(Version.class, "x.name = '0.1'").size());
    }

    /**
     * Once a release date is saved, the hours-per-work-day property answers with the
     * version_already_released text instead of a duration.
     */
    @Test
    public void aSelectedVersionIsShownAndEdited() throws Exception {
        selectVersion(ENGINE);
        assertEquals("versionSelected", host.eval("#{versionDetailsManager.edit}"));
        host.run("#{versionDetailsManager.current.releaseDate} = 2024-03-08\n#{versionDetailsManager.save}\n");
        assertEquals(1, stored(Version.class, "x.name = '1.0' AND x.releaseDate IS NOT NULL").size());
        assertEquals(message("version_already_released"), host.eval("#{versionDetailsManager.necessaryHoursPerWorkDay}"));
    }

    @Test
    public void theReleaseNotesListTheItemsOfTheVersion() throws Exception {
        selectVersion(ENGINE);
        Matcher saved = Pattern.compile("saved: (.*) \\(\\d+ bytes\\)").matcher(host.run("#{versionDetailsManager.generateReleaseNotes}\n"));
        assertTrue(saved.find());
        assertEquals("ReleaseNotes-Enginev1.0.pdf", saved.group(1));
        File pdf = new File(System.getProperty("java.io.tmpdir"), saved.group(1));
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        pdf.delete();
        assertTrue(text.contains("Release notes: Engine v1.0"));
        assertTrue(text.contains("Gears") && text.contains("Pistons"));
        assertFalse(text.contains("Cart"));
    }

    /**
     * Printed lines look like "#{expr} -> value", so the checks search the output for the
     * expression's tail and pass the full output as the assertion message. Per version, Engine 1.0
     * counts 2 items, and Portal 2.0 counts 1 item with a max ETC of 12.0 and an item progress
     * width of the full 200. Per product, Engine counts 2 items, Portal counts 12.0 hours, and
     * both of Portal's widths at 200 come out as 100.
     */
    @Test
    public void countsAndWidthsPerVersionOfTwoProductsAndPerProduct() throws Exception {
        String engine = "factories.getItemCount(productManager.getVersions(" + ENGINE + ")[0])";
        String portal = "factories.getItemCount(productManager.getVersions(" + PORTAL + ")[0])";
        String out = host.run("#{" + engine + ".totalItems}\n#{" + portal + ".totalItems}\n#{" + portal + ".totalMaxETC}\n"
                + "#{factories.getItemProgressWidth(productManager.getVersions(" + PORTAL + ")[0], 200)}\n");
        assertTrue(out, out.contains(engine + ".totalItems} -> 2"));
        assertTrue(out, out.contains(portal + ".totalItems} -> 1"));
        assertTrue(out, out.contains(portal + ".totalMaxETC} -> 12.0"));
        assertTrue(out, out.contains("200)} -> 200"));
        out = host.run("#{factories.getItemCount(" + ENGINE + ").totalItems}\n"
                + "#{factories.getItemCount(" + PORTAL + ").totalHours}\n"
                + "#{factories.getItemProgressWidth(" + PORTAL + ", 200)}\n"
                + "#{factories.getHourProgressWidth(" + PORTAL + ", 200)}\n");
        // "[0]).totalItems} -> 2" matches only the Engine line, since Portal's expression ends in
        // "[1])".
        assertTrue(out, out.contains("[0]).totalItems} -> 2"));
        assertTrue(out, out.contains("[1]).totalHours} -> 12.0"));
        assertTrue(out, out.contains("getItemProgressWidth(allProducts.wrappedData[1], 200)} -> 100"));
        assertTrue(out, out.contains("getHourProgressWidth(allProducts.wrappedData[1], 200)} -> 100"));
    }

    /** The hours per weekday of the version (or product) read again after the first item's ETC is lowered. */
    private String hoursPerWeekdayAfterAnItemChange(String manager) throws Exception {
        // Sets the ETC of the item in row 0 of the non-recurrent list to 1 and saves it through
        // updateItemState. The remaining work drops below the 24 hours of Gears (16) plus Pistons
        // (8), so the per-weekday figure must change.
        host.run("#{allNonRecurrentItemStates.rowIndex} = 0\n#{allNonRecurrentItemStates.rowData.etc} = 1\n"
                + "#{nonRecurrentItemManager.updateItemState(allNonRecurrentItemStates.rowData)}\n");
        return (String) host.eval("#{" + manager + ".necessaryHoursPerWorkDay}");
    }

    /** The hours per weekday of the version (or product) after its target date is set to the date given. */
    private String hoursPerWeekday(String manager, String target) throws Exception {
        // Edits the current version or product through the named manager and sets targetDate from
        // an ISO string as LocalDate.toString prints it. It then saves and reads the result with a
        // separate eval.
        host.run("#{" + manager + ".edit}\n#{" + manager + ".current.targetDate} = " + target + "\n#{" + manager + ".save}\n");
        return (String) host.eval("#{" + manager + ".necessaryHoursPerWorkDay}");
    }

    /**
     * Without a target date the text is version_no_target_date, and the current ETC total is 24.0,
     * which is 16 for Gears plus 8 for Pistons. A target 21 days ahead gives a duration of hours
     * and minutes inside the global_to_perform_per_weekday text, lowering an ETC changes that
     * duration, and a past target gives version_target_date_past.
     */
    @Test
    public void versionHoursPerWeekdayWithTargetMissingAheadAndPast() throws Exception {
        selectVersion(ENGINE);
        assertEquals(message("version_no_target_date"), host.eval("#{versionDetailsManager.necessaryHoursPerWorkDay}"));
        assertEquals(24.0, host.eval("#{versionDetailsManager.calculatedVelocity.totalCurrentETC}"));
        String ahead = hoursPerWeekday("versionDetailsManager", LocalDate.now().plusDays(21).toString());
        assertTrue(ahead, ahead.matches(message("global_to_perform_per_weekday", "\\d+h \\d+m")));
        assertFalse(ahead.equals(hoursPerWeekdayAfterAnItemChange("versionDetailsManager")));
        assertEquals(message("version_target_date_past"), hoursPerWeekday("versionDetailsManager", "2020-01-01"));
    }

    /**
     * Runs the same sequence on the product details bean, which shows Engine because SETUP
     * selected it last; the product texts replace the version ones.
     */
    @Test
    public void productHoursPerWeekdayWithTargetMissingAheadAndPast() throws Exception {
        assertEquals("Engine", host.eval("#{productDetailsManager.current.name}"));
        assertEquals(message("product_no_target_date"), host.eval("#{productDetailsManager.necessaryHoursPerWorkDay}"));
        String ahead = hoursPerWeekday("productDetailsManager", LocalDate.now().plusDays(21).toString());
        assertTrue(ahead, ahead.matches(message("global_to_perform_per_weekday", "\\d+h \\d+m")));
        assertFalse(ahead.equals(hoursPerWeekdayAfterAnItemChange("productDetailsManager")));
        assertEquals(message("product_target_date_past"), hoursPerWeekday("productDetailsManager", "2020-01-01"));
    }
}
