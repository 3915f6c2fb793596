/*
 * Starts the persistence unit. For each named query in QUERIES it compares the parameter names
 * Hibernate parsed with the expected ones, without running the query. Both sides are collected
 * into sorted sets, so the order of parameters does not matter. The assertion message carries the
 * name of the query that differs.
 */
package be.ixnevo.lean.entity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Parameter;

import org.junit.Test;

import be.ixnevo.lean.TestDatabase;

/**
 * Starting the unit builds every mapping and named query (Hibernate rejects a bad one at start);
 * then each query listed here takes exactly the parameters its caller binds.
 */
public class PersistenceUnitTest {

    /**
     * Each entry is a query name, a colon and its comma-separated parameter names. Nothing after
     * the colon means the query takes no parameter.
     */
    private static final String[] QUERIES = {
            "Assignment.findByState:stateId",
            "Client.findByProjectOrderedByName:projectId",
            "ClientEvent.getOrderedByDate:clientId",
            "GroupRole.findByGroup:grpId",
            "ItemCategory.findByProject:projectId",
            "ItemCategory.findByProjectAndAutocomplete:prefix,projectId",
            "ItemCategory.findRootByProject:projectId",
            "ItemState.findByProjectOrderedByName:projectId",
            "ItemType.findByLaneOrderedByName:laneId",
            "ItemType.findByMethodologyOrderedByName:methodologyId",
            "ItemType.findNonRecurrentByLaneOrderedByName:laneId",
            "ItemType.findRecurrentByLaneOrderedByName:laneId",
            "ItemType.findRecurrentByMethodologyOrderedByName:methodologyId",
            "Lane.findByMethodologyOrderedByOrder:methodologyId",
            "Lane.findByOrder:methodologyId,order",
            "Lane.findMaxOrder:methodologyId",
            "NonRecDisplayedColumn.findByProjectAndByPerson:personId,projectId",
            "NonRecSortingOption.findByProjectAndByPerson:personId,projectId",
            "PersonInProject.findByProject:projectId",
            "PersonRole.findByProjectAndPerson:personId,projectId",
            "Project.countItemsWithNonZeroETC:projectId",
            "Project.findByPerson:personId",
            "Project.findETCDifferences:projectId",
            "Project.findIncludingDismissedByPerson:personId",
            "Project.findLatestAboveZeroETC:projectId",
            "Project.findLatestFirstZeroETC:projectId",
            "Project.findProjectAdmins:projectId",
            "Project.findStart:projectId",
            "Project.findStartWithCurrentItems:projectId",
            "Project.getByGrp:grpId",
            "Project.getNonDismissedOrderedByName:",
            "Project.getOrderedByName:",
            "Report.findBuiltIn:",
            "Report.findByProject:projectId",
            "Role.findByMethodologyOrderedByName:methodologyId",
            "Tag.findByMethodologyOrderedByName:methodologyId",
            "Project.getCosts:projectId" };

    @Test
    public void unitStartsAndQueriesTakeTheCallersParameters() {
        // emf() builds the factory on first use, and a broken mapping or query would surface at
        // that point.
        EntityManager em = TestDatabase.emf().createEntityManager();
        try {
            for (String entry : QUERIES) {
                // Both parts are split at the first colon, so a query name must not contain one.
                String name = entry.substring(0, entry.indexOf(':'));
                String params = entry.substring(entry.indexOf(':') + 1);
                Set<String> expected = new TreeSet<String>(
                        params.isEmpty() ? Arrays.<String>asList() : Arrays.asList(params.split(",")));
                Set<String> actual = new TreeSet<String>();
                for (Parameter<?> p : em.createNamedQuery(name).getParameters()) {
                    actual.add(p.getName());
                }
                // The first mismatch ends the test, so later entries go unchecked until that one
                // passes.
                assertEquals(name, expected, actual);
            }
        } finally {
            em.close();
        }
    }
}
