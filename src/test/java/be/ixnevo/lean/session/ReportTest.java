/*
 * Tests uploaded reports (listing, renaming, deleting, PDF generation and parameter prompting),
 * the language choice, the application version, the server and admin defaults, the page utilities
 * and parameterized messages, each by running expression scripts on a TestHost. setUp loads the
 * project of SETUP into a fresh host before every test and makes a temporary folder; tearDown
 * closes the host and removes that folder. Report tests go through upload, which writes a
 * definition into the folder and hands its path to reportManager.uploadListener. chooseRows then
 * selects the first listed report, which fills the prompted parameters that later tests read or
 * set before generating.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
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
import be.ixnevo.lean.entity.Report;

/** Uploaded Jasper reports, the language and the application helpers. */
public class ReportTest {

    /**
     * Ada's project with product Engine, its version 1.0 due on 6 March 2024 (the selected one), client
     * Acme, the items Gears (ETC 16, in 1.0, asked for by Acme) and Pistons (8), and 6 hours on Pistons.
     */
    private static final String SETUP = TestHost.ADA_LOGS_IN + """
            #{projectCreator.name} = Demo
            #{projectCreator.create}

            #{productManager.add}
            #{productManager.current.name} = Engine
            #{productManager.current.shortName} = EN
            #{productManager.current.color} = #FFFF60
            #{productManager.create}
            #{productSelection.productId} = #{productManager.current.id}

            #{versionManager.add}
            #{versionManager.current.name} = 1.0
            #{versionManager.current.targetDate} = 2024-03-06
            #{versionManager.create}
            #{versionSelection.versionId} = #{versionManager.current.id}

            #{clientManager.add}
            #{clientManager.current.name} = Acme
            #{clientManager.current.shortName} = AC
            #{clientManager.create}

            #{laneSelection.laneId} = #{allLanes.wrappedData[0].id}
            #{itemDetailsManager.create}
            #{itemDetailsManager.current.name} = Gears
            #{itemDetailsManager.current.etc} = 16
            #{itemDetailsManager.currentTypeId} = #{allItemTypes.wrappedData[1].id}
            #{itemDetailsManager.currentStateId} = #{allStates.wrappedData[1].id}
            #{itemDetailsManager.productId} = #{productManager.current.id}
            #{itemDetailsManager.versionId} = #{versionManager.current.id}
            #{itemDetailsManager.currentClientId} = #{clientManager.current.id}
            #{itemDetailsManager.add}

            #{itemDetailsManager.create}
            #{itemDetailsManager.current.name} = Pistons
            #{itemDetailsManager.current.etc} = 8
            #{itemDetailsManager.currentTypeId} = #{allItemTypes.wrappedData[1].id}
            #{itemDetailsManager.currentStateId} = #{allStates.wrappedData[1].id}
            #{itemDetailsManager.add}

            #{activityReportSelection.personId} = #{person.id}
            #{activityReportSelection.weekId} = #{utilities.getOrCreateWeek(version.targetDate).id}
            #{itemActivityReportManager.add}
            #{itemActivityReportManager.itemId} = #{itemDetailsManager.current.item.id}
            #{itemActivityReportManager.updateItem}
            #{itemActivityReportManager.current.nbrhours} = 6
            #{itemActivityReportManager.newETC} = 2
            #{itemActivityReportManager.create}
            """;

    /** A report made for the test: the items of the project with at least minEtc hours left. */
    private static final String ROWS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="Rows" pageWidth="595"
                    pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
                <parameter name="projectId" class="java.lang.Long"/>
                <parameter name="minEtc" class="java.lang.Double"><defaultValueExpression>0.0</defaultValueExpression></parameter>
                <parameter name="since" class="java.util.Date"><defaultValueExpression>31/12/2020</defaultValueExpression></parameter>
                <queryString>SELECT its.NAME AS name FROM LEAN.ITEMSTATE its JOIN LEAN.ITEM i ON i.ID = its.ITEM
                    WHERE i.PROJECT = $P{projectId} AND its.ETC &gt;= $P{minEtc} AND its.TIMESTAMP &gt;= $P{since}</queryString>
                <field name="name" class="java.lang.String"/>
                <detail><band height="20"><textField><reportElement x="0" y="0" width="200" height="20"/>
                    <textFieldExpression>$F{name}</textFieldExpression></textField></band></detail>
            </jasperReport>
            """;

    /**
     * A new host for each test, loaded with SETUP; all scripts of one test share its state, such
     * as the selected project, product, version and person.
     */
    private TestHost host;
    /**
     * Folder the uploaded definitions are written to; generated PDFs are read elsewhere, from
     * java.io.tmpdir.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Every test starts from the SETUP project, even those that only read locale, version or
        // server values.
        host.run(SETUP);
        dir = Files.createTempDirectory("reports").toFile();
    }

    @After
    public void tearDown() {
        host.close();
        // File.delete removes a directory only when it is empty, so the uploaded definitions are
        // deleted before the folder.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** Uploads the definition as the file name (the report's name by default) and creates the report. */
    private String upload(String name, String definition) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), definition);
        // One script in order: add opens a new report, the listener receives the file as an
        // UploadEvent built from the path by host:upload, and create stores it. The script's
        // output text is returned.
        return host.run("#{reportManager.add}\n#{reportManager.uploadListener(host:upload('" + file.getPath() + "'))}\n"
                + "#{reportManager.create}\n");
    }

    /** Uploads and chooses ROWS, the only report of the project. */
    private void chooseRows() throws Exception {
        upload("Rows.jrxml", ROWS);
        // Index 0 picks ROWS only while no other report is stored; the first test shows a built-in
        // report listed ahead of uploaded ones.
        host.run("#{reportManager.reportToGenerate} = #{allReports.wrappedData[0]}\n");
    }

    private static String message(String key, Object... args) {
        // Formats the bundle's text for the key with the arguments filling its placeholders,
        // giving the string messageBuilder is expected to return.
        return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), args);
    }

    @Test
    public void uploadedReportsFollowTheBuiltInOnesAndAreRenamedAndDeleted() throws Exception {
        // The built-in report is persisted and committed directly through JPA, outside the host,
        // before the upload. Its name Zeta sorts after Rows, so finding it at index 0 shows that
        // built-in reports come first rather than by name.
        EntityManager em = TestDatabase.begin();
        Report builtIn = new Report();
        builtIn.setName("Zeta");
        builtIn.setDefinition(ROWS.getBytes());
        em.persist(builtIn);
        em.getTransaction().commit();
        em.close();
        upload("Rows.jrxml", ROWS);
        assertEquals("Zeta", host.eval("#{allReports.wrappedData[0].name}"));
        assertEquals("Rows", host.eval("#{allReports.wrappedData[1].name}"));
        // rowIndex 1 selects the uploaded report for edit and save, leaving the built-in one at 0
        // untouched; the row is chosen again before the delete.
        host.run("#{allReports.rowIndex} = 1\n#{reportManager.edit}\n#{reportManager.current.name} = Items\n#{reportManager.save}\n");
        assertEquals("Items", host.eval("#{allReports.wrappedData[1].name}"));
        host.run("#{allReports.rowIndex} = 1\n#{reportManager.delete}\n");
        // Only the built-in Zeta is left.
        assertEquals(1, host.eval("#{allReports.rowCount}"));
    }

    @Test
    public void aReportRunWithAParameterGivesAPdfOfTheProjectRows() throws Exception {
        chooseRows();
        // Group 1 takes only the file name from the "saved: name (n bytes)" line of the script
        // output.
        Matcher saved = Pattern.compile("saved: (.*) \\(\\d+ bytes\\)")
                .matcher(host.run("#{reportManager.reportParameters[0]} = #{10.0}\n#{reportManager.generate}\n"));
        assertTrue(saved.find());
        assertTrue(saved.group(1).startsWith("Rows-"));
        // The name starts with the report name, "Rows-", followed by whatever the generator
        // appends.
        File pdf = new File(System.getProperty("java.io.tmpdir"), saved.group(1));
        // Only page 1 is read; the one-line rows of this data fit on it.
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        pdf.delete();
        assertTrue(text.contains("Gears"));
        assertFalse(text.contains("Pistons"));
    }

    @Test
    public void projectIdIsFilledInNotPrompted() throws Exception {
        chooseRows();
        // projectId is filled in from the selected project, so the prompts begin at minEtc and
        // keep the declaration order of the definition.
        assertEquals("minEtc", host.eval("#{reportManager.params[0].name}"));
        assertEquals("since", host.eval("#{reportManager.params[1].name}"));
        // One value for each prompted parameter: two rather than the three declared.
        assertEquals(2, ((List<?>) host.eval("#{reportManager.reportParameters}")).size());
    }

    @Test
    public void aDateDefaultIsParsedAsDayMonthYear() throws Exception {
        chooseRows();
        // Defaults come from defaultValueExpression: 0.0 for minEtc. The text 31/12/2020 for since
        // is read as day/month/year, giving 31 December 2020 at midnight in the default zone.
        assertEquals(0.0, host.eval("#{reportManager.reportParameters[0]}"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("31/12/2020"), host.eval("#{reportManager.reportParameters[1]}"));
    }

    @Test
    public void aDefinitionThatDoesNotCompileGivesNoParametersAndNoPdf() throws Exception {
        // $F{name} is a String, which has no size(), so the report expression cannot compile.
        upload("Broken.jrxml", ROWS.replace("$F{name}", "$F{name}.size()"));
        host.run("#{reportManager.reportToGenerate} = #{allReports.wrappedData[0]}\n");
        // A definition that fails to compile leaves params null, not an empty list.
        assertNull(host.eval("#{reportManager.params}"));
        // Without a "saved: " line in the output no PDF was written.
        assertFalse(host.run("#{reportManager.generate}\n").contains("saved: "));
    }

    @Test
    public void theLanguageIsChosenAmongTheSupportedLocales() throws Exception {
        // English is the only supported locale, so asking for "fr" gives null instead of falling
        // back to English.
        assertEquals(List.of(Locale.ENGLISH), host.eval("#{localeSupport.supportedLocales}"));
        assertEquals("English", host.eval("#{localeSupport.getName(localeSupport.supportedLocales[0])}"));
        assertNull(host.eval("#{localeSupport.getLocale('fr')}"));
        // select sets the locale of localeSelector, which the next line reads back.
        host.eval("#{localeSupport.select(localeSupport.getLocale('en'))}");
        assertEquals(Locale.ENGLISH, host.eval("#{localeSelector.locale}"));
    }

    @Test
    public void theApplicationVersion() throws Exception {
        assertEquals("1.0", host.eval("#{leanpm.version}"));
        assertEquals(false, host.eval("#{leanpm.publicOnlineVersion}"));
    }

    @Test
    public void withoutPropertiesTheServerComesFromTheRequestAndTheAdminFromThePersons() throws Exception {
        // With no server properties configured, the protocol and host with port are taken from the
        // URL of the request the host makes.
        assertEquals("http", host.eval("#{globalUtilities.serverProtocol}"));
        assertEquals("localhost:8080", host.eval("#{globalUtilities.serverAddr}"));
        // The admin address comes from the persons; Ada is the only person in SETUP.
        assertEquals("ada@example.org", host.eval("#{globalUtilities.adminEmail}"));
    }

    @Test
    public void utilitiesForPages() throws Exception {
        // The target date, Wednesday 6 March 2024, lies in ISO week 10 of 2024, which runs from
        // Monday 4 to Sunday 10 March; hence "2024-10 (04/03 to 10/03)".
        assertEquals("2024-10 (04/03 to 10/03)", host.eval("#{utilities.getWeekDesc(activityReportSelection.activityReport.week)}"));
        // The 6 hours logged on Pistons in SETUP, in the week of the selected activity report and
        // by the logged-in person.
        assertEquals(6.0, host.eval("#{utilities.getTotalHoursOf(activityReportSelection.activityReport)}"));
        assertEquals(6.0, host.eval("#{utilities.getTotalHoursOf(person)}"));
        // Zero because the hours are on Pistons, which has no product; Gears, the item in Engine,
        // has no hours.
        assertEquals(0.0, host.eval("#{utilities.getTotalHoursOf(product)}"));
        // Only Gears (ETC 16) is in version 1.0; Pistons (8) is not counted.
        assertEquals(16.0, host.eval("#{utilities.getTotalETCsOf(version, true)}"));
        // Gears was asked for by Acme, so the project has a client request whose creation date is
        // known.
        assertTrue((Boolean) host.eval("#{utilities.getCRCreationDate(allClientRequestsInProject.wrappedData[0].clientRequest) != null}"));
        assertEquals(2, host.eval("#{utilities.getFinalStates(project.methodology.id).size()}"));
        assertEquals("states", host.eval("#{utilities.getPlural(true, 'state', 'states')}"));
        // Target date 6 March 2024 with no release date: behind schedule, and not yet delivered
        // late.
        assertEquals(true, host.eval("#{utilities.isBehindSchedule(version)}"));
        assertEquals(false, host.eval("#{utilities.wasDeliveredLate(version)}"));
        // A release on 8 March, two days after the target, turns this into a late delivery that is
        // no longer behind schedule.
        host.run("#{versionManager.current.releaseDate} = 2024-03-08\n#{versionManager.save}\n");
        assertEquals(false, host.eval("#{utilities.isBehindSchedule(version)}"));
        assertEquals(true, host.eval("#{utilities.wasDeliveredLate(version)}"));
    }

    @Test
    public void messagesWithParameters() throws Exception {
        // The same key and argument through messageBuilder must equal a direct MessageFormat of
        // the bundle text.
        assertEquals(message("global_to_perform_per_weekday", "2h 30m"),
                host.eval("#{messageBuilder.getMessage('global_to_perform_per_weekday', '2h 30m')}"));
    }
}
