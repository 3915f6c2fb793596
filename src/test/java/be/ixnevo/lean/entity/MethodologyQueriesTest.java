/*
 * Checks the named queries on lanes, item types, item categories and reports against rows built
 * with Fixture. Each test runs inside one transaction, which tearDown rolls back. Every test also
 * creates a second project, other, with its own methodology, and asserts that its rows never
 * appear, which shows that each query filters by the id it is given. The category test also walks
 * a category tree and removes it parent first.
 */
package be.ixnevo.lean.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;

/** Lanes and item types of a methodology, the category tree and the reports of a project. */
public class MethodologyQueriesTest {

    private EntityManager em;
    private Fixture f;
    private Project project, other;

    @Before
    public void setUp() {
        em = TestDatabase.begin();
        f = new Fixture(em);
        project = f.project("Main");
        other = f.project("Other");
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    /**
     * Maps each row to its name by type. Only ItemType, Lane and ItemCategory rows are expected,
     * and any other row fails the final cast.
     */
    private static List<String> names(List<?> rows) {
        List<String> names = new ArrayList<String>();
        for (Object row : rows) {
            names.add(row instanceof ItemType ? ((ItemType) row).getName()
                    : row instanceof Lane ? ((Lane) row).getName() : ((ItemCategory) row).getName());
        }
        return names;
    }

    private List<?> run(String query, String param, long id) {
        return em.createNamedQuery(query).setParameter(param, id).getResultList();
    }

    @Test
    public void lanesAndItemTypes() {
        Methodology m = project.getMethodology();
        // With no lane yet, the max query still yields one row, and that row holds null.
        assertNull(run("Lane.findMaxOrder", "methodologyId", m.getId()).get(0));
        // Lanes are inserted against their order, Bugs (2) before Main (1), so the ordered query
        // further down has to sort them.
        Lane bugs = f.lane(m, "Bugs", 2);
        Lane main = f.lane(m, "Main", 1);
        // Order 7 exists only in the other methodology, so findByOrder with 7 must come back
        // empty.
        f.lane(other.getMethodology(), "Elsewhere", 7);
        f.type(main, "Study", false);
        f.type(main, "Meeting", true);
        f.type(bugs, "Bug fix", false);
        f.type(bugs, "Support", true);
        em.flush();

        assertEquals(Integer.valueOf(2), run("Lane.findMaxOrder", "methodologyId", m.getId()).get(0));
        // One Query object is reused; each setParameter("order", ...) replaces the earlier value
        // before that run.
        Query byOrder = em.createNamedQuery("Lane.findByOrder").setParameter("methodologyId", m.getId());
        assertEquals(Arrays.asList("Bugs"), names(byOrder.setParameter("order", 2).getResultList()));
        assertEquals(0, byOrder.setParameter("order", 7).getResultList().size());
        assertEquals(Arrays.asList("Main", "Bugs"), names(run("Lane.findByMethodologyOrderedByOrder", "methodologyId", m.getId())));

        assertEquals(Arrays.asList("Meeting", "Study"), names(run("ItemType.findByLaneOrderedByName", "laneId", main.getId())));
        assertEquals(Arrays.asList("Study"), names(run("ItemType.findNonRecurrentByLaneOrderedByName", "laneId", main.getId())));
        assertEquals(Arrays.asList("Meeting"), names(run("ItemType.findRecurrentByLaneOrderedByName", "laneId", main.getId())));
        // The methodology-wide list merges the types of both lanes and sorts them by name alone.
        assertEquals(Arrays.asList("Bug fix", "Meeting", "Study", "Support"),
                names(run("ItemType.findByMethodologyOrderedByName", "methodologyId", m.getId())));
        assertEquals(Arrays.asList("Meeting", "Support"),
                names(run("ItemType.findRecurrentByMethodologyOrderedByName", "methodologyId", m.getId())));
    }

    private ItemCategory category(Project p, String name, ItemCategory parent) {
        ItemCategory ic = new ItemCategory();
        ic.setProject(p);
        ic.setName(name);
        ic.setParent(parent);
        return f.persist(ic);
    }

    @Test
    public void categoryTree() {
        ItemCategory backend = category(project, "Backend", null);
        ItemCategory db = category(project, "DB", backend);
        category(project, "Index", db);
        category(project, "Alpha", null);
        category(other, "Zed", null);
        em.flush();
        // category() sets only the parent and never fills the parent's subCategories. Clearing the
        // context makes em.find load a fresh root, whose subcategory collections are then read
        // from the stored rows, and the tree walk below depends on those collections.
        em.clear();

        assertEquals(Arrays.asList("Alpha", "Backend"), names(run("ItemCategory.findRootByProject", "projectId", project.getId())));
        assertEquals(Arrays.asList("Backend", "DB", "Index"), names(em.createNamedQuery("ItemCategory.findByProjectAndAutocomplete")
                .setParameter("projectId", project.getId()).setParameter("prefix", "%D%").getResultList()));

        // removing a category with its descendants, parent first, as CategoriesInProjectManager does
        ItemCategory root = em.find(ItemCategory.class, backend.getId());
        // Breadth-first gathering: the list grows while the index walks it, so every added child
        // is visited in turn. The result is Backend, DB, Index, with each parent ahead of its
        // children.
        List<ItemCategory> tree = new ArrayList<ItemCategory>(Arrays.asList(root));
        for (int i = 0; i < tree.size(); i++) {
            tree.addAll(tree.get(i).getSubCategories());
        }
        for (ItemCategory ic : tree) {
            // Detaching each category from its project's and its parent's collections before
            // em.remove means no loaded collection still holds a removed entity when the flush
            // runs.
            ic.getProject().getItemCategories().remove(ic);
            if (ic.getParent() != null) {
                ic.getParent().getSubCategories().remove(ic);
            }
            em.remove(ic);
        }
        em.flush();
        assertEquals(Arrays.asList("Alpha"), names(run("ItemCategory.findByProject", "projectId", project.getId())));
    }

    @Test
    public void builtInAndProjectReports() {
        Report builtIn = new Report();
        builtIn.setName("Built in");
        builtIn.setDefinition(new byte[] { 1 });
        f.persist(builtIn);
        Report own = new Report();
        own.setName("Own");
        own.setDefinition(new byte[] { 2 });
        own.setProject(project);
        f.persist(own);
        Report others = new Report();
        others.setName("Other's");
        others.setDefinition(new byte[] { 3 });
        others.setProject(other);
        f.persist(others);
        em.flush();

        // other tests may have committed built-in reports of their own
        List<?> builtIns = em.createNamedQuery("Report.findBuiltIn").getResultList();
        // Membership is checked instead of equality, so extra built-in reports cannot break the
        // test; only the report without a project must be among them.
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(builtIns.contains(builtIn), builtIns.contains(own), builtIns.contains(others)));
        // Only the project's own report comes back, neither the built-in one nor the other
        // project's.
        assertEquals(Arrays.asList(own), run("Report.findByProject", "projectId", project.getId()));
    }
}
