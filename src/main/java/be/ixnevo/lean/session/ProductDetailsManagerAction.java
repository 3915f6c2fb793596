/*
 * Holds the product chosen in ProductSelection for the details view, loading it lazily and
 * reloading it when the selected id changes. Editing sets action to "EDIT", and save or cancel set
 * it back to null. Save merges the product and raises "ProductChanged", while cancel reloads the
 * product from the database. The velocity details and the message key for hours needed per weekday
 * are computed together and cached until the product is reloaded or saved, or an "ItemChanged"
 * event clears the velocity.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.utils.TextUtilities;
import be.ixnevo.lean.utils.VelocityDetails;
import be.ixnevo.lean.utils.date.DateUtilities;
import be.ixnevo.lean.utils.date.DateUtilitiesImpl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Events;
import org.jboss.seam.log.Log;

@Name("productDetailsManager")
@Stateful
@Scope(ScopeType.CONVERSATION)
public class ProductDetailsManagerAction implements ProductDetailsManager {

	@Logger
	private Log logger;
	
	private Product current;
	/**
	 * Cached result of getCalculatedVelocity; null means it must be worked out again.
	 */
	private VelocityDetails calculatedVelocity;
	/**
	 * Message key picked during the same calculation; null makes getNecessaryHoursPerWorkDay
	 * trigger it.
	 */
	private String necessaryHoursPerWorkDay;
	/**
	 * Message argument, set to empty on each full calculation and filled only when a per-weekday
	 * figure is computed.
	 */
	private String millisPerWorkDayString;
	private String action;
	
	@In("#{facesContext.externalContext}")
	private ExternalContext extCtx;
	
	@In("#{facesContext}")
	FacesContext facesContext;
	
	@In(create = true)
	private ProductSelection productSelection;

	@In(create = true)
	private MessageBuilder messageBuilder;
	
	@In
	private Project project;
	
	@In
	private EntityManager em;
	
	@In
	private Events events;

	public String getManagedEntityName() {
		return "Product";
	}

	public Date getDefaultTime() {
		return new Date();
	}

	public String edit() {
		action = "EDIT";
		return select(current);
	}

	private String select(Product p) {
		current = p;
		return "productSelected";
	}

	public void save() {
		em.merge(current);
		action = null;
		calculatedVelocity = null;
		necessaryHoursPerWorkDay = null;
		events.raiseEvent(getManagedEntityName() + "Changed");
		select(current);
	}

	public void cancel() {
		action = null;
		// Reloading drops unsaved edits held in current and clears the cached figures and the
		// action.
		initCurrent();
		select(current);
	}

	public Product getCurrent() {
		// The product is reloaded when none is loaded yet or it no longer matches the id held by
		// productSelection.
		if (current == null
				|| current.getId() != productSelection.getProductId()) {
			initCurrent();
		}
		return current;
	}

	private void initCurrent() {
		current = em.find(Product.class, productSelection.getProductId());
		calculatedVelocity = null;
		necessaryHoursPerWorkDay = null;
		action = null;
	}

	public void setCurrent(Product current) {
		this.current = current;
	}

	public String getAction() {
		return action;
	}

	private VelocityDetails getUndefinedVelocity() {
		return new VelocityDetails();
	}
	
	/**
	 * With create = false the event only reaches an instance that already exists in the
	 * conversation; none is created just to clear a cache.
	 */
	@Observer(value = {"ItemChanged"}, create = false)
	public void resetCalculatedVelocity() {
		calculatedVelocity = null;
		necessaryHoursPerWorkDay = null;
	}

	public VelocityDetails getCalculatedVelocity() {
		if (calculatedVelocity == null) {
			Date productStart = null;
			String productStartCaption = null;
			// A baseline, when set, is the start date; otherwise the timestamp of the first
			// current item is used.
			if (getCurrent().getBaseline() != null) {
				productStart = getCurrent().getBaseline();
				productStartCaption = "product_baseline";
			} else {
				List<Timestamp> timestamps = em
						.createNamedQuery("Product.findStartWithCurrentItems")
						.setParameter("productId", getCurrent().getId())
						.getResultList();
				// Both failure cases store an empty VelocityDetails and a key naming the reason,
				// and that non-null velocity skips the calculation below.
				if (timestamps.isEmpty()) {
					calculatedVelocity = getUndefinedVelocity();
					necessaryHoursPerWorkDay = "product_no_items";
				} else {
					productStart = timestamps.get(0);
					if (productStart == null) {
						calculatedVelocity = getUndefinedVelocity();
						necessaryHoursPerWorkDay = "product_no_item_timestamps";
					} else {
						productStartCaption = "product_first_item_added";
					}
				}
			}
			if (calculatedVelocity == null) {
				final Date productEnd;
				String productEndCaption;
				if (getCurrent().getReleaseDate() != null) {
					productEnd = getCurrent().getReleaseDate();
					productEndCaption = "global_releaseDate";
				} else {
					productEnd = new Date();
					productEndCaption = "global_now";
				}
				// Each row holds a maximum and a current ETC for the window, and their sums go
				// into VelocityDetails. With no rows, both totals stay 0.
				final List<Object[]> results = em
						.createNamedQuery("Product.findETCDifferences")
						.setParameter("productId", getCurrent().getId())
						.setParameter("startDate", productStart)
						.setParameter("endDate", productEnd).getResultList();
				double totalMax = 0;
				double totalCurrent = 0;
				for (final Object[] row : results) {
					final Double max = (Double) row[0];
					final Double current = (Double) row[1];
					totalMax += max;
					totalCurrent += current;
				}
				calculatedVelocity = new VelocityDetails(productStart, productStartCaption, productEnd, productEndCaption, totalMax, totalCurrent);
				millisPerWorkDayString = "";
				// A released product, a missing target date and zero remaining ETC are checked
				// first, so the weekday division is reached only with work left and a future
				// target.
				if (getCurrent().getReleaseDate() != null) {
					necessaryHoursPerWorkDay = "product_already_released";
				} else if (getCurrent().getTargetDate() == null) {
					necessaryHoursPerWorkDay = "product_no_target_date";
				} else if (totalCurrent == 0) {
					necessaryHoursPerWorkDay = "product_zero_etc";
				} else {
					DateUtilities dateUtilities = new DateUtilitiesImpl();
					final Date now = new Date();
					final Date targetDate = getCurrent().getTargetDate();
					if (now.getTime() < targetDate.getTime()) {
						double workDays = dateUtilities
								.getDifferenceInWeekDays(getCurrent().getTargetDate(), new Date());
						// A non-positive count is caught here so the division below never divides
						// by zero or a negative.
						if (workDays <= 0) {
							necessaryHoursPerWorkDay = "product_no_more_weekdays";
						} else {
							// Remaining hours are spread over the weekdays left: 40 hours over 8
							// weekdays gives 40 * 3,600,000 / 8 = 18,000,000 ms, or five hours a
							// day.
							final long millisPerWorkDay = Math.round(totalCurrent * GlobalUtilities.HOUR / workDays);
							millisPerWorkDayString = new TextUtilities().getTimeStringInHours(millisPerWorkDay);
							necessaryHoursPerWorkDay = "global_to_perform_per_weekday";
						}
					} else {
						necessaryHoursPerWorkDay = "product_target_date_past";
					}
				}
			}
		}
		return calculatedVelocity;
	}
	
	public String getNecessaryHoursPerWorkDay() {
		// The key is computed only when missing, as a side effect of getCalculatedVelocity.
		if (necessaryHoursPerWorkDay == null) {
			getCalculatedVelocity();
		}
		return messageBuilder.getMessage(necessaryHoursPerWorkDay, millisPerWorkDayString);
	}

	/**
	 * The body is empty; the annotations make this the removal hook run when the component is
	 * destroyed.
	 */
	@Remove
	@Destroy
	public void remove() {
	}
	
}
