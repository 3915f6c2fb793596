/*
 * Drives the client and client-request screens by sending scripted expression requests to a
 * TestHost, then checks results with single evaluations and, in one test, a direct database query.
 * setUp stores a person with login ada, logs in and creates project Demo, so each test starts
 * signed in with no clients. The script constants are concatenated in order: ACME_WITH_EXPORT
 * creates and selects a client with one request, OPEN_FIRST opens that request through the
 * client's request list, and SPAWN_ITEM creates an item from the open request. Each of the three
 * needs the selection the previous one leaves.
 */
package be.ixnevo.lean.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.TestHost;
import be.ixnevo.lean.entity.ClientEvent;
import be.ixnevo.lean.entity.ClientRequestState;
import be.ixnevo.lean.entity.Person;

/** Clients, their history and their requests, through the host stand-in. */
public class ClientTest {

    /** Client Acme, selected, with one request "Export" (no item yet). */
    private static final String ACME_WITH_EXPORT = """
            #{clientManager.add}
            #{clientManager.current.name} = Acme
            #{clientManager.current.shortName} = ACME
            #{clientManager.create}
            #{clientSelection.selectClient(clientManager.current)}

            #{crFromClientManager.add}
            #{crFromClientManager.current.name} = Export
            #{crFromClientManager.current.description} = Export as PDF
            #{crFromClientManager.create}
            """;

    /** Opens the page of the first request of the selected client. */
    private static final String OPEN_FIRST = """
            #{clientRequestsByClient.rowIndex} = 0
            #{crSelection.selectClientRequest(clientRequestsByClient.rowData.clientRequest)}
            #{crDetailsManager.current.name}
            """;

    /** Spawns an item of the first type of the first lane from the open request. */
    private static final String SPAWN_ITEM = """
            #{allLanes.rowIndex} = 0
            #{laneSelection.laneId} = #{allLanes.rowData.id}

            #{allItemTypes.rowIndex} = 0
            #{crDetailsManager.itemTypeId} = #{allItemTypes.rowData.id}
            #{crDetailsManager.createItem}
            """;

    /**
     * One host per test, made in setUp and closed in tearDown; every script and eval of a test
     * shares its session, which is how a selection made in one call is seen by the next.
     */
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The person is committed and its manager closed before the login script runs, so the
        // credentials in that script match a stored row when authenticate is called.
        EntityManager em = TestDatabase.begin();
        Person ada = new Person(0, "Ada", "Lovelace", "AL");
        ada.setLogin("ada");
        ada.setPassword("secret");
        ada.setEmail("ada@example.org");
        em.persist(ada);
        em.getTransaction().commit();
        em.close();
        host.ok("""
                #{credentials.username} = ada
                #{credentials.password} = secret
                #{authenticator.authenticate}
                #{projectCreator.name} = Demo
                #{projectCreator.create}
                """);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Object eval(String expression) throws Exception {
        return host.eval(expression);
    }

    /**
     * The cast assumes rowCount evaluates to an Integer; any other numeric type would throw
     * ClassCastException here.
     */
    private int count(String dataModel) throws Exception {
        return (Integer) eval("#{" + dataModel + ".rowCount}");
    }

    /**
     * The cast is unchecked: a wrapped list of another element type passes here and only fails
     * when a test reads an element as ClientRequestState.
     */
    @SuppressWarnings("unchecked")
    private List<ClientRequestState> rows(String dataModel) throws Exception {
        return (List<ClientRequestState>) eval("#{" + dataModel + ".wrappedData}");
    }

    /**
     * The argument is the session's client bean, set by selection or by createAndEdit; the count
     * is read through Number so it works whether the bean returns an int or a long.
     */
    private long pending() throws Exception {
        return ((Number) eval("#{clientManager.getNbrPendingRequests(client)}")).longValue();
    }

    private long active() throws Exception {
        return ((Number) eval("#{clientManager.getNbrActiveRequests(client)}")).longValue();
    }

    // ---- one test per job

    @Test
    public void registerClientsAndListThem() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        // createAndEdit is expected to print the clientSelected outcome, make the new client the
        // client bean and open the details page in EDIT mode.
        String out = host.run("""
                #{clientManager.add}
                #{clientManager.current.name} = Globex
                #{clientManager.createAndEdit}
                """);
        assertTrue(out.contains("#{clientManager.createAndEdit} -> clientSelected"));
        assertEquals(2, count("allClients"));
        assertEquals("Globex", eval("#{client.name}"));
        // Unlike create in the next test, createAndEdit accepts a client with no short name, which
        // reads back as an empty string rather than null.
        assertEquals("", eval("#{client.shortName}"));
        assertEquals("EDIT", eval("#{clientDetailsManager.action}"));
        // No rowIndex is set before reading rowData; the test expects that row to be the first
        // client, whose single request has no item and so counts as pending.
        assertEquals("Acme", eval("#{allClients.rowData.name}"));
        assertEquals(1, ((Number) eval("#{clientManager.getNbrPendingRequests(allClients.rowData)}")).intValue());
    }

    @Test
    public void createRefusesAClientWithoutShortName() throws Exception {
        // Uses run rather than ok and then inspects the output, since this script is meant to
        // print an error line that names shortName.
        String out = host.run("""
                #{clientManager.add}
                #{clientManager.current.name} = Globex
                #{clientManager.create}
                """);
        assertTrue(out, out.contains("error:") && out.contains("shortName"));
        assertEquals(0, count("allClients"));
    }

    @Test
    public void clientPageEditSaveAndCancel() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        // Selecting a client in ACME_WITH_EXPORT is expected to show its page on the details tab.
        assertEquals("details", eval("#{clientTabState.selectedTab}"));
        host.ok("""
                #{clientDetailsManager.edit}
                #{clientDetailsManager.current.name} = Acme Corp
                #{clientDetailsManager.save}
                """);
        // After save the action is back to null and the client list shows the new name.
        assertNull(eval("#{clientDetailsManager.action}"));
        assertEquals("Acme Corp", eval("#{allClients.rowData.name}"));
        // Edit followed by cancel also clears the action, and the page's request list still holds
        // Export.
        host.ok("#{clientDetailsManager.edit}\n#{clientDetailsManager.cancel}\n");
        assertNull(eval("#{clientDetailsManager.action}"));
        assertEquals("Export", eval("#{clientDetailsManager.clientRequestStates.get(0).name}"));
    }

    @Test
    public void clientPageFollowsTheSelectedClient() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        host.ok("""
                #{clientManager.add}
                #{clientManager.current.name} = Globex
                #{clientManager.current.shortName} = GLX
                #{clientManager.create}
                #{clientSelection.selectClient(clientManager.current)}
                """);
        // Selecting the second client moves the details page to it, with an empty request list;
        // selecting row 0 of allClients afterwards moves it back to the first.
        assertEquals("Globex", eval("#{clientDetailsManager.current.name}"));
        assertEquals(0, eval("#{clientDetailsManager.clientRequestStates.size()}"));
        host.ok("#{allClients.rowIndex} = 0\n#{clientSelection.selectClient(allClients.rowData)}\n");
        assertEquals("Acme", eval("#{clientDetailsManager.current.name}"));
    }

    @Test
    public void clientHistory() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        // The later-dated Call is created before the earlier-dated Kick-off; editing row 1 and
        // deleting row 0 must leave only the edited Call, so the list is expected to show Kick-off
        // at row 0.
        host.ok("""
                #{ceFromClientManager.add}
                #{ceFromClientManager.current.date} = 2024-03-05
                #{ceFromClientManager.current.description} = Call
                #{ceFromClientManager.create}

                #{ceFromClientManager.add}
                #{ceFromClientManager.current.date} = 2024-03-01
                #{ceFromClientManager.current.description} = Kick-off
                #{ceFromClientManager.create}

                #{clientEventsByClient.rowIndex} = 1
                #{ceFromClientManager.edit}
                #{ceFromClientManager.current.description} = Call about prices
                #{ceFromClientManager.save}

                #{clientEventsByClient.rowIndex} = 0
                #{ceFromClientManager.delete}
                """);
        @SuppressWarnings("unchecked")
        List<ClientEvent> events = (List<ClientEvent>) eval("#{clientEventsByClient.wrappedData}");
        assertEquals(1, events.size());
        assertEquals("Call about prices", events.get(0).getDescription());
    }

    @Test
    public void logAndDismissRequestsOfTheClient() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        // A second request Theme is added and row 0 is dismissed; Theme surviving shows that
        // Export held row 0.
        host.ok("""
                #{crFromClientManager.add}
                #{crFromClientManager.current.name} = Theme
                #{crFromClientManager.create}

                #{clientRequestsByClient.rowIndex} = 0
                #{crFromClientManager.delete}
                """);
        List<ClientRequestState> rows = rows("clientRequestsByClient");
        assertEquals(1, rows.size());
        assertEquals("Theme", rows.get(0).getName());
        // The request's state carries the person who logged in during setUp.
        assertEquals("ada", rows.get(0).getPerson().getLogin());
    }

    @Test
    public void projectRequestListWithFilters() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        host.ok("""
                #{crFromProjectManager.add}
                #{crFromProjectManager.current.name} = SSO
                #{allClients.rowIndex} = 0
                #{crFromProjectManager.clientId} = #{allClients.rowData.id}
                #{crFromProjectManager.create}
                """);
        // no request has an item: the default list (unfinished items) is empty
        assertEquals(0, count("allClientRequestsInProject"));
        // Showing requests in a final state lists both Export and SSO, the request made on the
        // project page for the first client.
        host.ok("#{crFromProjectManagerState.showFinalStateCRs} = true\n");
        assertEquals(2, count("allClientRequestsInProject"));
        // Dismissing row 1 leaves Export, so SSO held row 1; showing dismissed requests then
        // brings SSO back, for a count of two.
        host.ok("#{allClientRequestsInProject.rowIndex} = 1\n#{crFromProjectManager.delete}\n");
        assertEquals("Export", rows("allClientRequestsInProject").get(0).getName());
        assertEquals(1, count("allClientRequestsInProject"));
        host.ok("#{crFromProjectManagerState.showDismissedCRs} = true\n");
        assertEquals(2, count("allClientRequestsInProject"));
    }

    @Test
    public void versionRequestListDismissesTheRowChosenThere() throws Exception {
        // The three scripts go in one call in this order: OPEN_FIRST needs the selected client's
        // request list, and SPAWN_ITEM needs the request page that OPEN_FIRST opens.
        host.ok(ACME_WITH_EXPORT + "\n" + OPEN_FIRST + "\n" + SPAWN_ITEM);
        // Creates product Core with version 1.0, adds the spawned item bean to that version, then
        // logs Release notes for the same client and item from the version page.
        host.ok("""
                #{productManager.add}
                #{productManager.current.name} = Core
                #{productManager.current.shortName} = CORE
                #{productManager.current.color} = #0080ff
                #{productManager.create}

                #{allProducts.rowIndex} = 0
                #{productSelection.productId} = #{allProducts.rowData.id}
                #{versionManager.newVersionName} = 1.0
                #{versionManager.createVersion}

                #{versionsByProduct.rowIndex} = 0
                #{versionSelection.versionId} = #{versionsByProduct.rowData.id}
                #{itemFromVersionManager.itemToAddId} = #{item.id}
                #{itemFromVersionManager.addItem}

                #{crFromVersionManager.add}
                #{crFromVersionManager.current.name} = Release notes
                #{crFromVersionManager.clientId} = #{client.id}
                #{crFromVersionManager.itemId} = #{item.id}
                #{crFromVersionManager.create}
                """);
        assertEquals(2, count("allClientRequestsInVersion"));
        // The request page still holds Export from OPEN_FIRST; Export surviving shows that delete
        // acted on row 1 of the version list, Release notes, and not on that request.
        host.ok("#{allClientRequestsInVersion.rowIndex} = 1\n#{crFromVersionManager.delete}\n");
        List<ClientRequestState> rows = rows("allClientRequestsInVersion");
        assertEquals(1, rows.size());
        assertEquals("Export", rows.get(0).getName());
    }

    @Test
    public void requestsOfAnItemAndANote() throws Exception {
        host.ok(ACME_WITH_EXPORT + "\n" + OPEN_FIRST + "\n" + SPAWN_ITEM);
        // Reads the item page's current name first, as ItemTest.open does, then adds a request
        // with value 3 for the selected client on that item.
        host.ok("""
                #{itemDetailsManager.current.name}
                #{clientRequestManager.add}
                #{clientRequestManager.current.clientRequest.client.id} = #{client.id}
                #{clientRequestManager.current.name} = Landscape
                #{clientRequestManager.current.value} = 3
                #{clientRequestManager.create}

                #{clientRequestsByItem.rowIndex} = 1
                #{clientRequestManager.edit}
                #{clientRequestManager.current.comment} = tables only
                #{clientRequestManager.save}
                """);
        List<ClientRequestState> rows = rows("clientRequestsByItem");
        assertEquals(2, rows.size());
        // the note is a new state that keeps the request's name, value and item
        ClientRequestState landscape = rows.get(1);
        assertEquals("Landscape", landscape.getName());
        assertEquals("tables only", landscape.getComment());
        assertEquals(3, landscape.getValue());
        assertEquals(eval("#{item.id}"), landscape.getItem().getId());
        // The query reads every state named Landscape in id order; two are expected, the first
        // with no comment.
        EntityManager em = TestDatabase.emf().createEntityManager();
        assertEquals(java.util.Arrays.asList(null, "tables only"), em.createQuery(
                "SELECT s.comment FROM ClientRequestState s WHERE s.name = :name ORDER BY s.id")
                .setParameter("name", "Landscape").getResultList()); // the earlier state keeps its text
        em.close();
        // Dismissing row 1 removes Landscape from the item's list, leaving one request.
        host.ok("#{clientRequestsByItem.rowIndex} = 1\n#{clientRequestManager.delete}\n");
        assertEquals(1, count("clientRequestsByItem"));
    }

    @Test
    public void requestPageEditDismissAndSpawnAnItem() throws Exception {
        host.ok(ACME_WITH_EXPORT + "\n" + OPEN_FIRST);
        host.ok("""
                #{crDetailsManager.edit(crDetailsManager.current)}
                #{crDetailsManager.current.comment} = agreed
                #{crDetailsManager.save}
                """);
        // The save is expected to append a state rather than overwrite one, so the request's
        // history holds two.
        assertEquals(2, eval("#{crDetailsManager.CRHistory.size()}"));
        assertEquals("agreed", eval("#{crDetailsManager.current.comment}"));
        // Spawning from the request page prints the itemSelected outcome and links the request's
        // current state to the new item bean.
        assertTrue(host.ok(SPAWN_ITEM).contains("#{crDetailsManager.createItem} -> itemSelected"));
        assertEquals(eval("#{item.id}"), eval("#{crDetailsManager.current.item.id}"));
        // Dismissing from the request page writes a state with comment Dismissed and removes the
        // request from the client's list.
        host.ok("#{crDetailsManager.dismiss}\n");
        assertEquals("Dismissed", eval("#{crDetailsManager.current.comment}"));
        assertEquals(0, count("clientRequestsByClient"));
    }

    // ---- rules

    @Test
    public void pendingAndActiveCountsFollowTheRequestStates() throws Exception {
        host.ok(ACME_WITH_EXPORT);
        // With no item, Export counts as pending; once an item is spawned it counts as active
        // instead, and after dismissal as neither.
        assertEquals(1, pending());
        assertEquals(0, active());
        host.ok(OPEN_FIRST + "\n" + SPAWN_ITEM);
        assertEquals(0, pending());
        assertEquals(1, active());
        host.ok("#{crDetailsManager.dismiss}\n");
        assertEquals(0, pending());
        assertEquals(0, active());
    }

    @Test
    public void aDismissedRequestLeavesTheNonDismissedLists() throws Exception {
        // The final-state filter is set in the same call so the project list shows the item-less
        // request; dismissing it must then empty the client list, the project list despite that
        // filter, and the client page's list.
        host.ok(ACME_WITH_EXPORT + "\n#{crFromProjectManagerState.showFinalStateCRs} = true\n");
        assertEquals(1, count("clientRequestsByClient"));
        assertEquals(1, count("allClientRequestsInProject"));
        host.ok("#{clientRequestsByClient.rowIndex} = 0\n#{crFromClientManager.delete}\n");
        assertEquals(0, count("clientRequestsByClient"));
        assertEquals(0, count("allClientRequestsInProject"));
        assertEquals(0, eval("#{clientDetailsManager.clientRequestStates.size()}"));
    }

    @Test
    public void anItemSpawnedFromARequestIsLinkedToIt() throws Exception {
        host.ok(ACME_WITH_EXPORT + "\n" + OPEN_FIRST + "\n" + SPAWN_ITEM);
        // The spawned item takes its name from the request's description and gets a comment
        // quoting the request's name.
        assertEquals("Export as PDF", eval("#{itemState.name}"));
        assertEquals("Created to answer \"Export\"", eval("#{itemState.comment}"));
        List<ClientRequestState> rows = rows("clientRequestsByItem");
        assertEquals(1, rows.size());
        assertEquals("Export", rows.get(0).getName());
        // selecting the request's row in the client's list presets its item
        host.ok("#{clientRequestsByClient.rowIndex} = 0\n"
                + "#{crFromClientManager.setSelected(clientRequestsByClient.rowData)}\n");
        assertEquals(eval("#{item.id}"), eval("#{crFromClientManager.itemId}"));
    }

    @Test
    public void spawningAnItemDuringAnEditStoresNoUnsavedEdit() throws Exception {
        host.ok(ACME_WITH_EXPORT + "\n" + OPEN_FIRST);
        // The comment is set but never saved before the item is spawned.
        host.ok("""
                #{crDetailsManager.edit(crDetailsManager.current)}
                #{crDetailsManager.current.comment} = not saved
                """);
        host.ok(SPAWN_ITEM);
        // Spawning ends the edit: action is null, the history still holds one state and the
        // unsaved comment is gone, yet the current state is linked to the new item.
        assertNull(eval("#{crDetailsManager.action}"));
        assertEquals(1, eval("#{crDetailsManager.CRHistory.size()}"));
        assertNull(eval("#{crDetailsManager.current.comment}"));
        assertEquals(eval("#{item.id}"), eval("#{crDetailsManager.current.item.id}"));
    }
}
