/*
 * The persistence unit "lean" started once per test run on database lean_test, with the schema
 * recreated from the mappings, so no test sees rows of an earlier run. clear() empties every
 * table of schema LEAN for a test that needs a blank database.
 */
package be.ixnevo.lean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public final class TestDatabase {

    public static final String URL = System.getProperty("lean.test.db.url", "jdbc:postgresql://localhost:5432/lean_test");

    private static EntityManagerFactory emf;

    private TestDatabase() {
    }

    /** The property overrides that point the unit at lean_test and recreate its schema. */
    public static Map<String, Object> overrides() {
        Map<String, Object> overrides = new HashMap<String, Object>();
        overrides.put("javax.persistence.jdbc.url", URL);
        overrides.put("hibernate.hbm2ddl.auto", "create");
        return overrides;
    }

    public static synchronized EntityManagerFactory emf() {
        if (emf == null) {
            emf = Persistence.createEntityManagerFactory("lean", overrides());
        }
        return emf;
    }

    /** A new EntityManager with its transaction begun. */
    public static EntityManager begin() {
        EntityManager em = emf().createEntityManager();
        em.getTransaction().begin();
        return em;
    }

    @SuppressWarnings("unchecked")
    public static void clear() {
        EntityManager em = begin();
        try {
            List<String> tables = em.createNativeQuery(
                    "SELECT 'lean.' || tablename FROM pg_tables WHERE schemaname = 'lean'").getResultList();
            if (!tables.isEmpty()) {
                em.createNativeQuery("TRUNCATE " + String.join(", ", tables) + " CASCADE").executeUpdate();
            }
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
