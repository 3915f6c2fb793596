/*
 * Conversation-scoped stateful bean that shows and edits one Version, picked through the id held
 * by versionSelection. It also works out the version's velocity and a message on the hours per
 * weekday still needed to reach its target date. getCurrent reloads the version whenever the
 * selected id differs from the loaded one, and that reload clears the cached velocity and message
 * key. As a result the velocity is computed lazily once per version, and again after a save or an
 * "ItemChanged" event. getNecessaryHoursPerWorkDay relies on getCalculatedVelocity to set the
 * message key and the formatted time. generateReleaseNotes compiles a JasperReports template,
 * fills it from a JNDI data source and streams the PDF as the HTTP response.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.Version;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.utils.VelocityDetails;
import be.ixnevo.lean.utils.date.DateUtilities;
import be.ixnevo.lean.utils.date.DateUtilitiesImpl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;

@Name("versionDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class VersionDetailsManagerAction implements VersionDetailsManager {

	@Logger
    private Log logger;
    /**
     * The loaded version, kept in step with versionSelection by getCurrent, which compares ids on
     * every read.
     */
    private Version current;
    /**
     * Cached result of getCalculatedVelocity; null means it must be computed again, and both
     * initCurrent and the ItemChanged observer set it to null.
     */
    private VelocityDetails calculatedVelocity;
    /**
     * Message key describing the remaining-effort situation, set as a side effect of
     * getCalculatedVelocity; null means it is not yet computed for the current version.
     */
    private String necessaryHoursPerWorkDay;
    /**
     * Formatted hours per weekday, passed as the message parameter; it is set to an empty string
     * before each full computation and filled only when a per-weekday amount can be worked out.
     */
    private String millisPerWorkDayString;
    /**
     * "EDIT" while editing, null otherwise; save, cancel and every reload clear it.
     */
    private String action;
    @In("#{facesContext.externalContext}")
    private ExternalContext extCtx;
    @In("#{facesContext}")
    FacesContext facesContext;
    @In(create = true)
    private VersionSelection versionSelection;
    @In
    private Project project;
    @In
    private EntityManager em;
    @In
    private Events events;
    @In(create = true)
    private MessageBuilder messageBuilder;

    public String getManagedEntityName() {
        return "Version";
    }

    public Date getDefaultTime() {
        return new Date();
    }

    /**
     * Enters edit mode and returns the "versionSelected" navigation outcome.
     */
    public String edit() {
        action = "EDIT";
        return select(current);
    }

    @SuppressWarnings("static-method")
	private String select(Version v) {
        current = v;
        return "versionSelected";
    }

    /**
     * Merges the edited version, leaves edit mode and raises "VersionChanged" so observers can
     * refresh.
     */
    public void save() {
        em.merge(current);
        action = null;
        calculatedVelocity = null;
        necessaryHoursPerWorkDay = null;
        events.raiseEvent(getManagedEntityName() + "Changed", new Object[0]);
        select(current);
    }

    /**
     * Discards unsaved edits by reloading the version from the entity manager, which also clears
     * the cached velocity and message.
     */
    public void cancel() {
        action = null;
        initCurrent();
        select(current);
    }

    /**
     * Reloads when nothing is loaded or the selected id changed; longValue is called on the
     * selected id, so versionSelection must hold an id before this is read.
     */
    public Version getCurrent() {
        if (current == null || current.getId() != versionSelection.getVersionId().longValue()) {
            initCurrent();
        }
        return current;
    }

    private void initCurrent() {
        // em.find returns null when no version has that id; the resets below make the cached
        // values belong to the new version.
        current = em.find(Version.class, versionSelection.getVersionId());
        calculatedVelocity = null;
        necessaryHoursPerWorkDay = null;
        action = null;
    }

    public void setCurrent(Version current) {
        this.current = current;
    }

    public String getAction() {
        return action;
    }

    @SuppressWarnings("static-method")
	private VelocityDetails getUndefinedVelocity() {
        return new VelocityDetails();
    }

    /**
     * With create = false the event only resets an instance that already exists in the
     * conversation.
     */
    @Observer(value = "ItemChanged", create = false)
    public void resetCalculatedVelocity() {
        calculatedVelocity = null;
        necessaryHoursPerWorkDay = null;
    }

    /**
     * Calculates vthe actual velocity (estimated average speed on the version) Determines a start and end date and checks the difference
     * in estimates on all items.
     * 
     * @return The calculated velocity.
     */
    public VelocityDetails getCalculatedVelocity() {
        // getCurrent first, so a changed selection drops the velocity of the version selected before
        getCurrent();
        // The start date is the baseline if one is set, otherwise the first timestamp returned by
        // the named query for the version's current items.
        if (calculatedVelocity == null) {
            Date versionStart = null;
            String versionStartCaption = null;

            if (getCurrent().getBaseline() != null) {
                versionStart = getCurrent().getBaseline();
                versionStartCaption = "version_baseline";
            } else {
                @SuppressWarnings("unchecked")
                List<Timestamp> timestamps =
                    em.createNamedQuery("Version.findStartWithCurrentItems").setParameter("versionId", getCurrent().getId()).getResultList();

                // With no items the velocity stays undefined and the key gives the reason; the
                // block below is skipped because calculatedVelocity is then no longer null.
                if (timestamps.isEmpty()) {
                    calculatedVelocity = getUndefinedVelocity();
                    necessaryHoursPerWorkDay = "version_no_items";
                } else {
                    versionStart = timestamps.get(0);
                    // A null first timestamp also leaves the velocity undefined.
                    if (versionStart == null) {
                        calculatedVelocity = getUndefinedVelocity();
                        necessaryHoursPerWorkDay = "version_no_item_timestamps";
                    } else {
                        versionStartCaption = "version_first_item_added";
                    }
                }
            }

            // Only reached with a known start date; the end is the release date if set, otherwise
            // now.
            if (calculatedVelocity == null) {
                Date versionEnd;
                String versionEndCaption;
                if (getCurrent().getReleaseDate() != null) {
                    versionEnd = getCurrent().getReleaseDate();
                    versionEndCaption = "global_releaseDate";
                } else {
                    versionEnd = new Date();
                    versionEndCaption = "global_now";
                }

                @SuppressWarnings("unchecked")
                List<Object[]> results =
                    em.createNamedQuery("Version.findETCDifferences").setParameter("versionId", getCurrent().getId())
                        .setParameter("startDate", versionStart).setParameter("endDate", versionEnd).getResultList();

                // Totals the first column (max) and the second column (current) of the
                // estimate-to-complete differences in the window; for example, rows (8, 3) and (5,
                // 5) give totalMax 13 and totalCurrent 8.
                double totalMax = 0;
                double totalCurrent = 0;
                for (Object[] row : results) {
                    Double max = (Double) row[0];
                    Double current = (Double) row[1];
                    totalMax += max.doubleValue();
                    totalCurrent += current.doubleValue();
                }

                calculatedVelocity =
                    new VelocityDetails(versionStart, versionStartCaption, versionEnd, versionEndCaption, totalMax, totalCurrent);

                // The message is chosen in this order: released, no target date, nothing left to
                // do, target ahead with weekdays left, and otherwise no weekdays left or target
                // already past.
                millisPerWorkDayString = "";

                if (getCurrent().getReleaseDate() != null) {
                    necessaryHoursPerWorkDay = "version_already_released";
                } else if (getCurrent().getTargetDate() == null) {
                    necessaryHoursPerWorkDay = "version_no_target_date";
                } else if (totalCurrent == 0) {
                    necessaryHoursPerWorkDay = "version_zero_etc";
                } else {
                    DateUtilities dateUtilities = new DateUtilitiesImpl();
                    Date now = new Date();
                    Date targetDate = getCurrent().getTargetDate();
                    // A target at or before the current time gives "version_target_date_past".
                    if (now.getTime() < targetDate.getTime()) {
                        double workDays = dateUtilities.getDifferenceInWeekDays(getCurrent().getTargetDate(), new Date());
                        if (workDays <= 0) {
                            necessaryHoursPerWorkDay = "version_no_more_weekdays";
                        } else {
                            // Remaining hours are turned into milliseconds and spread over the
                            // weekdays; for example, 8 hours over 4 weekdays gives 28,800,000 / 4
                            // = 7,200,000 ms, which TextUtilities formats as hours.
                            long millisPerWorkDay = Math.round((totalCurrent * GlobalUtilities.HOUR) / workDays);
                            millisPerWorkDayString = new TextUtilities().getTimeStringInHours(millisPerWorkDay);
                            necessaryHoursPerWorkDay = "global_to_perform_per_weekday";
                        }
                    } else {
                        necessaryHoursPerWorkDay = "version_target_date_past";
                    }
                }
            }
        }
        return calculatedVelocity;
    }

    /**
     * Runs the velocity computation if the key is unset, then resolves the key with the formatted
     * time as its parameter.
     */
    public String getNecessaryHoursPerWorkDay() {
        if (necessaryHoursPerWorkDay == null) {
            getCalculatedVelocity();
        }
        return messageBuilder.getMessage(necessaryHoursPerWorkDay, millisPerWorkDayString);
    }

    /**
     * Loads and compiles the template on every call; the report queries through a connection from
     * "java:/leanDatasource", with the project id, product name and version name as parameters.
     */
    public void generateReleaseNotes() {
        InputStream is = null;
        Connection connection = null;
        try {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream("reports/ReleaseNotes.jrxml");
            JasperReport jr = JasperCompileManager.compileReport(is);
            Context context = new InitialContext();
            DataSource ds = (DataSource) context.lookup("java:/leanDatasource");
            connection = ds.getConnection();
            Version version = getCurrent();
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("projectId", project.getId());
            parameters.put("productName", version.getProduct().getName());
            parameters.put("versionName", version.getName());

            JasperPrint jrPrint = JasperFillManager.fillReport(jr, parameters, connection);
            byte[] pdf = JasperExportManager.exportReportToPdf(jrPrint);
            // Sends the PDF as an attachment named from product and version; responseComplete
            // stops JSF from rendering a page over the response already written.
            HttpServletResponse response = (HttpServletResponse) extCtx.getResponse();
            response.setContentType("Application/pdf");
            response.addHeader("Content-disposition", "attachment; filename=\"ReleaseNotes-" + version.getProduct().getName() + "v"
                + version.getName() + ".pdf\"");
            ServletOutputStream os = response.getOutputStream();
            os.write(pdf);
            os.flush();
            os.close();
            facesContext.responseComplete();
        } catch (NamingException e) {
            logger.error("Failed to find the datasource", e, new Object[0]);
        } catch (SQLException e) {
            logger.error("Failed to get a connection", e, new Object[0]);
        } catch (JRException e) {
            logger.error("Failed to generate a report", e, new Object[0]);
        } catch (IOException e) {
            logger.error("Failed to send the report to the user", e, new Object[0]);
        } finally {
            // The stream and connection are closed in every case; close errors are logged as
            // warnings so they don't replace the outcome of the report.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.warn("Failed to close a Jasper Reports input stream", e, new Object[0]);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.warn("Failed to close a connection", e, new Object[0]);
                }
            }
        }
    }

    /**
     * Empty on purpose: the annotations let Seam and the container discard the stateful bean when
     * the conversation ends.
     */
    @SuppressWarnings("static-method")
	@Remove
    @Destroy
    public void remove() {
    }
}
