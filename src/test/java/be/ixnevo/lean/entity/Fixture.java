/*
 * Builds and persists test rows the way the program does (ProjectCreatorAction, the managers),
 * within the caller's transaction.
 */
package be.ixnevo.lean.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.EntityManager;

/**
 * Every factory method except at persists through the caller's EntityManager. Flushing, committing
 * or rolling back is left to the caller.
 */
class Fixture {

    private final EntityManager em;
    private static int seq;

    Fixture(EntityManager em) {
        this.em = em;
    }

    <T> T persist(T entity) {
        // Returns the argument itself, so a call can nest inside a setter, as in
        // p.setGrp(persist(new Grp())).
        em.persist(entity);
        return entity;
    }

    /** Day and hour of 2020, e.g. at(3, 10) is 3 January 2020 10:00. */
    static Date at(int dayOfYear, int hour) {
        Calendar c = new GregorianCalendar(2020, Calendar.JANUARY, 1, hour, 0);
        // Setting DAY_OF_YEAR after construction keeps the hour and the zero minute, so only the
        // day moves; dayOfYear 1 leaves the day unchanged.
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        return c.getTime();
    }

    Person person() {
        int n = ++seq;
        Person p = new Person(0, "First" + n, "Last" + n, "P" + n);
        p.setLogin("login" + n);
        p.setPassword("pw");
        p.setEmail("p" + n + "@example.org");
        return persist(p);
    }

    /** A project with its own methodology and group, as projectCreator makes it. */
    Project project(String name) {
        // Each project gets a fresh methodology and group, so lanes, types and roles made for one
        // project never turn up under another's ids.
        Methodology m = new Methodology();
        m.setName("default");
        persist(m);
        Project p = new Project();
        p.setName(name);
        p.setMethodology(m);
        p.setGrp(persist(new Grp()));
        return persist(p);
    }

    PersonInProject member(Person person, Project project, Date start, Date end) {
        PersonInProject pip = new PersonInProject();
        pip.setPerson(person);
        pip.setProject(project);
        pip.setStartDate(start);
        pip.setEndDate(end);
        return persist(pip);
    }

    Lane lane(Methodology m, String name, int order) {
        Lane l = new Lane();
        l.setMethodology(m);
        l.setName(name);
        l.setOrder(order);
        return persist(l);
    }

    State state(Lane lane, String name, int order) {
        State s = new State();
        s.setName(name);
        s.setOrder(order);
        s.setLane(lane);
        s.setColor("#404040");
        return persist(s);
    }

    ItemType type(Lane lane, String name, boolean recurrent) {
        ItemType t = new ItemType();
        t.setName(name);
        t.setRecurrent(recurrent);
        t.setLane(lane);
        return persist(t);
    }

    Item item(Project project, ItemType type) {
        Item i = new Item();
        i.setProject(project);
        i.setType(type);
        return persist(i);
    }

    /** A new state of the item: the item moves to state s with the given etc at time t. */
    ItemState itemState(Item item, State s, Person by, Date t, double etc) {
        ItemState is = new ItemState(0, by, item, s);
        is.setTimestamp(t);
        is.setEtc(etc);
        // The name and short name are built from the item's id as it stands at this call.
        is.setName("Item " + item.getId());
        is.setShortName(String.valueOf(item.getId()));
        return persist(is);
    }

    Week week(int year, int number) {
        return persist(new Week(0, number, year));
    }

    /** The hours a person reported on an item in a week. */
    ItemActivityReport hours(Person person, Project project, Week week, Item item, double hours) {
        // Each call makes a new ActivityReport stamped with the current time. Two calls for the
        // same person and week therefore give two reports, not one report with two lines.
        ActivityReport ar = new ActivityReport(0, person, week);
        ar.setProject(project);
        ar.setTimestamp(new Date());
        persist(ar);
        return persist(new ItemActivityReport(0, item, ar, hours));
    }

    PersonCost cost(Person person, Project project, Week start, Week end, double cost) {
        PersonCost pc = new PersonCost(0, person);
        pc.setProject(project);
        pc.setStartWeek(start);
        pc.setEndWeek(end);
        pc.setCost(cost);
        return persist(pc);
    }
}
