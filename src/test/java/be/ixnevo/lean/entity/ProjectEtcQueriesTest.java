package be.ixnevo.lean.entity;

import static be.ixnevo.lean.entity.Fixture.at;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import be.ixnevo.lean.TestDatabase;
import be.ixnevo.lean.session.UtilitiesImpl;

/**
 * The burn-down and velocity figures of a project with several items, next to another project
 * whose rows must not count: item A goes 8, 5, 0, 0; B goes 4, 3; C is 0 from its first state;
 * the other project's item D is at 10 before all of them.
 */
public class ProjectEtcQueriesTest {

    private EntityManager em;
    private Fixture f;
    private Person p;
    private Project project, other;
    private Item a, b, d;

    @Before
    public void setUp() {
        em = TestDatabase.begin();
        f = new Fixture(em);
        p = f.person();
        project = f.project("Etc");
        Lane lane = f.lane(project.getMethodology(), "Default", 1);
        State s = f.state(lane, "Work", 1);
        ItemType type = f.type(lane, "Feature", false);
        a = f.item(project, type);
        b = f.item(project, type);
        Item c = f.item(project, type);
        f.itemState(c, s, p, at(5, 9), 0);
        f.itemState(a, s, p, at(10, 9), 8);
        f.itemState(a, s, p, at(11, 9), 5);
        f.itemState(b, s, p, at(11, 10), 4);
        f.itemState(a, s, p, at(12, 9), 0);
        f.itemState(a, s, p, at(13, 9), 0);
        f.itemState(b, s, p, at(14, 9), 3);
        other = f.project("Other");
        Lane otherLane = f.lane(other.getMethodology(), "Default", 1);
        d = f.item(other, f.type(otherLane, "Feature", false));
        f.itemState(d, f.state(otherLane, "Work", 1), p, at(1, 9), 10);
        em.flush();
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    private List<?> run(String query) {
        return em.createNamedQuery(query).setParameter("projectId", project.getId()).getResultList();
    }

    // the callers cast these figures to Timestamp
    private static long time(Object date) {
        return ((Timestamp) date).getTime();
    }

    @Test
    public void burnDownBounds() {
        // first and last state above zero, A's first zero after its last positive state (not C)
        assertEquals(at(10, 9).getTime(), time(run("Project.findStart").get(0)));
        assertEquals(at(14, 9).getTime(), time(run("Project.findLatestAboveZeroETC").get(0)));
        List<?> firstZero = run("Project.findLatestFirstZeroETC");
        assertEquals(1, firstZero.size());
        Object[] row = (Object[]) firstZero.get(0);
        assertEquals(a.getId(), row[0]);
        assertEquals(at(12, 9).getTime(), time(row[1]));
        // only B's newest state is above zero
        assertEquals(Long.valueOf(1), run("Project.countItemsWithNonZeroETC").get(0));
    }

    @Test
    public void velocityFigures() {
        // the project starts with its first item state, whatever its etc
        assertEquals(at(5, 9).getTime(), time(run("Project.findStartWithCurrentItems").get(0)));
        // [highest etc, newest etc] per item that was ever above zero: A (8, 0) and B (4, 3)
        double max = 0, current = 0;
        List<?> rows = run("Project.findETCDifferences");
        for (Object o : rows) {
            Object[] row = (Object[]) o;
            max += (Double) row[0];
            current += (Double) row[1];
        }
        assertEquals(2, rows.size());
        assertEquals(12.0, max, 0);
        assertEquals(3.0, current, 0);
    }

    @Test
    public void costOfReportedHours() throws Exception {
        project.setDefaultWorkHourCost(50);
        Week w10 = f.week(2020, 10), w20 = f.week(2020, 20);
        Person q = f.person();
        // p costs 80 from week 15 to 25 in this project; his 999 in the other project does not apply
        f.cost(p, project, f.week(2020, 15), f.week(2020, 25), 80);
        f.cost(p, other, f.week(2020, 1), f.week(2020, 52), 999);
        f.hours(p, project, w10, a, 2);
        f.hours(p, project, w20, b, 3);
        f.hours(q, project, w20, a, 1);
        f.hours(p, other, w20, d, 7);
        em.flush();
        UtilitiesImpl utilities = new UtilitiesImpl();
        Field field = UtilitiesImpl.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(utilities, em);
        assertEquals(2 * 50 + 3 * 80 + 1 * 50, utilities.getCost(project), 0);
        // the products' figures, default and specific rows added as the factories add them, agree
        double productCosts = 0;
        for (String query : new String[] {"Product.getDefaultCosts", "Product.getSpecificCosts"}) {
            for (Object o : run(query)) {
                Object[] row = (Object[]) o;
                productCosts += (Double) row[1] * (Double) row[2];
            }
        }
        assertEquals(2 * 50 + 3 * 80 + 1 * 50, productCosts, 0);
    }

    @Test
    public void versionVelocityEndsAtTheEndDate() {
        Product product = new Product(0, "Engine");
        product.setShortName("EN");
        product.setColor(Product.DEFAULT_COLOR);
        product.setProject(project);
        Version version = new Version(0, "1.0");
        version.setProduct(f.persist(product));
        f.persist(version);
        Item e = f.item(project, a.getType());
        State s = f.state(a.getType().getLane(), "Next", 2);
        // e goes 6, 4 before the end date, then 9 after it
        f.itemState(e, s, p, at(20, 9), 6).setVersion(version);
        f.itemState(e, s, p, at(22, 9), 4).setVersion(version);
        f.itemState(e, s, p, at(30, 9), 9).setVersion(version);
        em.flush();
        List<?> rows = em.createNamedQuery("Version.findETCDifferences").setParameter("versionId", version.getId())
                .setParameter("startDate", at(15, 0)).setParameter("endDate", at(25, 0)).getResultList();
        assertEquals(1, rows.size());
        assertEquals(6.0, ((Object[]) rows.get(0))[0]);
        assertEquals(4.0, ((Object[]) rows.get(0))[1]);
    }
}
