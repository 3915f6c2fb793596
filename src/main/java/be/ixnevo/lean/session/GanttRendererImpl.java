/*
 * Builds a Gantt chart of work items as an SVG fragment. getModel starts from the initial item
 * states and adds every item they wait for. It turns each item's state history into coloured bar
 * parts and fades the periods spent waiting on dependencies; with a negative velocity it also
 * projects unfinished items forward in time. The model is cached in the model field until
 * resetModel clears it, and initialize derives the date range from it once, guarded by the
 * initialized flag. generate writes labels, today and event markers, bars, group frames and
 * dependency arrows in 20-unit rows, then resets the model so the next request reads current data.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Item;
import be.ixnevo.lean.entity.ItemDependancy;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.utils.SVGRenderer;
import be.ixnevo.lean.utils.date.ISOCalendar;
import be.ixnevo.lean.vo.ActitivityPartVO;
import be.ixnevo.lean.vo.EventVO;
import be.ixnevo.lean.vo.GanttActivityGroupVO;
import be.ixnevo.lean.vo.GanttActivityVO;
import be.ixnevo.lean.vo.GanttDependancyVO;
import be.ixnevo.lean.vo.GanttModelVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Remove;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.core.Conversation;

/**
 * Subclasses decide which items appear, the title and the velocity. The layout is a 200-unit label
 * column followed by the time area, and every activity row is 20 units high.
 */
public abstract class GanttRendererImpl extends SVGRenderer implements GanttRenderer 
{
	/**
	 * Used only for the named ItemState queries in getModel.
	 */
	@In 
	private EntityManager em;
	
    private String extLinkImpl;

	/**
	 * Provides markup encoding (enc), an item's last state and a lane's final state.
	 */
	@In(create=true)
	private Utilities utilities;
	
	@In
	private Conversation conversation;

    /**
     * Message lookup for the no-activities notice, the "now" tooltip and the label of extrapolated
     * parts.
     */
    @In(create=true) 
    private Map<String, String> messages;

	/**
	 * Earliest and latest SLA start or end over all activities, filled by
	 * initialize(GanttModelVO); both stay null when the model has no activities.
	 */
	private Date minDate;
	private Date maxDate;
	/**
	 * Cached model; null means getModel must build it again.
	 */
	private GanttModelVO model = null;
	/**
	 * Lets initialize() compute the date range once per model; resetModel clears it.
	 */
	private boolean initialized = false;
	
    /**
     * Builds the model if needed and computes the date range only on the first call after a reset,
     * so generate, getWidth and getHeight can each call it.
     */
    @Override
    protected void initialize() {
    	if (!initialized){
    		initialize(getModel());
    		initialized = true;
    	}
    }
    
	/**
	 * Returns the SVG body as a string. initialize fills the model and date range, then
	 * prepareGeneration runs, then the markup is written. It ends with resetModel, so each call
	 * renders fresh data and a later getWidth or getHeight rebuilds the model.
	 */
	public String generate()
	{
    	initialize();
		prepareGeneration();
		StringBuffer sb = new StringBuffer();
		// With no activities only one text line with the title and a notice is written; minDate
		// and maxDate are null then, so nothing date-based may be drawn.
		if (model.getActivities().isEmpty()){
			sb.append("  <text x=\"0\" y=\"0\">").append(utilities.enc(model.getTitle())).append(": ").append(utilities.enc(messages.get("gantt_no_activities"))).append("</text>\n");
		}
		else{
			// Outline of the label column: starts at (10,10), 190 wide and 20 per activity, so 5
			// activities give a box 100 high.
			sb.append("  <path d=\"M 10 10 l 190 0 l 0 ").append(20 * model.getActivities().size()).append(" l -190 0 z\" class=\"labelBoxesY\"/>\n");
			int i = 0;
			for (Iterator labelIt = model.getActivities().iterator(); labelIt.hasNext(); ){
				GanttActivityVO activity = (GanttActivityVO)labelIt.next();
				// Each label is wrapped in either an SVG anchor or a clickable group, depending on
				// the inherited link flags.
				if (isLinkAnchorImplementation) {
					sb.append("  <a xlink:href=\"").append(activity.getUrl()).append("\" id=\"t").append(activity.getId()).append("\">\n");
				}
				else if (isLinkDomImplemenation){
					sb.append("  <g cursor='pointer' onclick=\"goToURL('").append(activity.getUrl()).append("');\">\n");
				}
				// Row i spans y = 10 + 20i to 30 + 20i. The grey rect sits inside it, and the text
				// baseline is 14 below the row top; row 2 gives a rect at y 50, height 18, and
				// text at y 64.
				sb.append("    <rect x=\"11\" y=\"").append(11 + 20 * i-1).append("\" width=\"188\" height=\"18\" fill=\"#DDDDDD\" stroke=\"none\" id=\"t").append(activity.getId()).append("\" />\n");
				sb.append("    <text x=\"20\" y=\"").append(10 + 20 * i + 14).append("\" font-size=\"10px\" font-family=\"Verdana, Arial, Helvetica, sans-serif\" text-anchor=\"start\" letter-spacing=\"2px\" >");
				sb.append(utilities.enc(activity.getName())).append("</text>\n");
				sb.append("    <title>").append(utilities.enc(activity.getLongName())).append("</title>\n");
				if (isLinkAnchorImplementation){
					sb.append("  </a>\n");
				}
				else if (isLinkDomImplemenation){
					sb.append("  </g>\n");
				}
				// Separator drawn only between rows, not after the last one, because the outline
				// already closes the bottom.
				if (labelIt.hasNext()){
					sb.append("  <path d=\"M 10 ").append(10 + 20 * (i+1)).append(" l 190 0 \" class=\"labelBoxesY\"/>\n");
				}
				i++;
			}
			i = 0;
			// Separate pass so the orange selection frames lie over all label boxes; a frame
			// starts one unit above its row and is 22 high to surround it.
			for (Iterator selectedIt = model.getActivities().iterator(); selectedIt.hasNext(); ){
				GanttActivityVO activity = (GanttActivityVO)selectedIt.next();
				if (activity.isSelected()){
					sb.append("  <rect id=\"selected\" x=\"9\" y=\"").append(10 + 20 * i-1).append("\" width=\"190\" height=\"22\" fill=\"none\" stroke-width=\"2\" stroke=\"orange\"/>\n");
				}
				i++;
			}
			// From here on x comes from getX for a date and y is 0 at the first row.
			sb.append("  <g transform='translate(200,10)'>\n");
			sb.append(getTimeBackground(model.getActivities().size()*20));
			Date today = new Date();
			Calendar cal = new ISOCalendar();
			cal.setTime(getMinDate());
			// The range is widened to whole months: from the first day of the earliest month to
			// the first day of the month after the latest. For example, 15 March to 10 May becomes
			// 1 March to 1 June, and the today line is drawn only strictly inside that range.
			Date minDate = new ISOCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1).getTime();
			cal.setTime(getMaxDate());
			Calendar maxCal = new ISOCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
			maxCal.add(Calendar.MONTH, 1);
			Date maxDate = maxCal.getTime();
			boolean shouldDisplayToday = minDate.before(today) && today.before(maxDate);
			if (shouldDisplayToday){
				sb.append("    <path d=\"M ").append(round2(getX(new Date()))).append(" 0 l 0 ").append(round2(model.getActivities().size()*20)).append("\" fill=\"none\" stroke-width=\"2\" stroke=\"#808080\" stroke-dasharray=\"9,5\">\n");
			    sb.append("      <title>").append(utilities.enc(messages.get("global_now"))).append("</title>\n");
				sb.append("    </path>\n");				
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			// Each event gets a darker dashed vertical line across all rows, with its dd/MM/yyyy
			// date and encoded text as tooltip.
			for (EventVO event: getEvents()){
				sb.append("    <path d=\"M ").append(round2(getX(event.getDate()))).append(" 0 l 0 ").append(round2(model.getActivities().size()*20)).append("\" fill=\"none\" stroke-width=\"2\" stroke=\"#404040\" stroke-dasharray=\"5,3\">\n");
				sb.append("      <title>").append(sdf.format(event.getDate())).append(": ").append(utilities.enc(event.getText())).append("</title>\n");
				sb.append("    </path>\n");
			}
			// activityToEndX keeps each bar's end x for the dependency arrows. activityToSVG keeps
			// each activity's bar markup in model order, so group members can be pulled out and
			// the rest written afterwards.
			Map activityToEndX = new HashMap();
			Map activityToSVG = new LinkedHashMap();
			double baseY = 0;
			for (Iterator boxIt = model.getActivities().iterator(); boxIt.hasNext(); ){
				GanttActivityVO activity = (GanttActivityVO)boxIt.next();
				StringBuffer boxSB = new StringBuffer();
				activityToEndX.put(activity, new Double(getX(activity.getEnd())));
				String activityId = "a" + activity.getId();
				StringBuffer depSB = new StringBuffer();
				// Distinct activities on the other side of this activity's dependencies; the sets
				// collapse several dependencies to the same activity into one id.
				Set necessaryForActivities = new HashSet();
				Set waitingForActivities = new HashSet();
				boolean hasDep = false;
				// Dependency ids from both directions go into one list of quoted 'd<id>' strings,
				// the same ids the arrows get below, so the mouse handlers can reach them. hasDep
				// places the commas only between entries.
				for (Iterator depIt = activity.getNecessaryForDependancies().iterator(); depIt.hasNext(); ){
					GanttDependancyVO dep = (GanttDependancyVO)depIt.next();
					if (hasDep){
						depSB.append(",");
					}
					else{
						hasDep = true;
					}
					depSB.append("'d");
					depSB.append(dep.getId());
					depSB.append("'");
					necessaryForActivities.add(dep.getToActivity());
				}
				for (Iterator waitingDepIt = activity.getWaitingForDependancies().iterator(); waitingDepIt.hasNext(); ){
					GanttDependancyVO dep = (GanttDependancyVO)waitingDepIt.next();
					if (hasDep){
						depSB.append(",");
					}
					else{
						hasDep = true;
					}
					depSB.append("'d");
					depSB.append(dep.getId());
					depSB.append("'");
					waitingForActivities.add(dep.getFromActivity());
				}
			    String dependancies = depSB.toString();
				StringBuffer necessaryForActivitiesSB = new StringBuffer();
			    for (Iterator necessaryIt = necessaryForActivities.iterator(); necessaryIt.hasNext(); ){
			    	GanttActivityVO depActivity = (GanttActivityVO)necessaryIt.next();
			    	necessaryForActivitiesSB.append("'").append(depActivity.getId()).append("'");
			    	if (necessaryIt.hasNext()){
			    		necessaryForActivitiesSB.append(",");
			    	}
			    }
			    String necessaryForActivitiesString = necessaryForActivitiesSB.toString();
				StringBuffer waitingForActivitiesSB = new StringBuffer();
			    for (Iterator waitingForIt = waitingForActivities.iterator(); waitingForIt.hasNext(); ){
			    	GanttActivityVO depActivity = (GanttActivityVO)waitingForIt.next();
			    	waitingForActivitiesSB.append("'").append(depActivity.getId()).append("'");
			    	if (waitingForIt.hasNext()){
			    		waitingForActivitiesSB.append(",");
			    	}
			    }
			    String waitingForActivitiesString = waitingForActivitiesSB.toString();
				// The mouseover and mouseout handlers receive the activity id, its dependency ids,
				// the ids of activities it waits for, and the ids of activities waiting for it.
				if (isLinkAnchorImplementation) {
					boxSB.append("    <a id='").append(activityId).append("' xlink:href=\"").append(activity.getUrl()).append("\"");
				}
				else if (isLinkDomImplemenation){
				    boxSB.append("    <g id='").append(activityId).append("' cursor='pointer' onclick=\"activity_click('").append(activity.getUrl()).append("');\"");
				}
				boxSB.append(" onmouseover=\"activity_mouseover(evt, '").append(activity.getId()).append("', [").append(dependancies).append("], [")
								.append(waitingForActivitiesString).append("], [")
								.append(necessaryForActivitiesString).append("])\"");
				boxSB.append(" onmouseout=\"activity_mouseout(evt, '").append(activity.getId()).append("', [").append(dependancies).append("], [")
								.append(waitingForActivitiesString).append("], [")
								.append(necessaryForActivitiesString).append("])\"");
				boxSB.append(">\n");
				// 0 means no part has been drawn yet in this row, so no gap connector is drawn
				// before the first part.
				double previousPartEndX = 0;
				for (Iterator slaPartIt = activity.getSLAParts().iterator(); slaPartIt.hasNext(); ){
					ActitivityPartVO part = (ActitivityPartVO)slaPartIt.next();
					String status = part.getState(); 
					String color = part.getColor(); 
					boolean transparent = part.isTransparent();
					double partStartX = getX(part.getStart());
					double partEndX = getX(part.getEnd());
					// A dark line runs through the lower part of each segment, shifted 2 units
					// right, and after the last part a short vertical tick marks where the bar
					// ends. Transparent parts (waiting or extrapolated) are drawn at half opacity.
					boxSB.append("      <line x1=\"").append(round2(partStartX+2)).append("px\" y1=\"").append(round2(baseY+15)).append("px\" x2=\"").append(round2(partEndX+2)).append("px\" y2=\"").append(round2(baseY+15)).append("px\" stroke=\"#202020\" stroke-width=\"2\"").append(transparent?" stroke-opacity=\"0.5\"":"").append("/>\n");
					if (!slaPartIt.hasNext()){
						boxSB.append("      <line x1=\"").append(round2(partEndX+1)).append("px\" y1=\"").append(round2(baseY+6)).append("px\" x2=\"").append(round2(partEndX+1)).append("px\" y2=\"").append(round2(baseY+16)).append("px\" stroke=\"#202020\" stroke-width=\"2\"").append(transparent?" stroke-opacity=\"0.5\"":"").append("/>\n");
					}
					boxSB.append("      <rect x=\"").append(round2(partStartX)).append("px\" y=\"").append(round2(baseY+4)).append("px\" height=\"12\" width=\"").append(round2(partEndX-partStartX)).append("\" fill=\"").append(color).append("\" stroke=\"black\" stroke-width=\"1\"").append(transparent?" fill-opacity=\"0.5\"":"").append(">\n");
					boxSB.append("        <title>").append(utilities.enc(activity.getName())).append(" - ").append(utilities.enc(status)).append("</title>\n");
					boxSB.append("      </rect>\n");
					// When a part starts after the previous one ended, dashed light-blue lines
					// along the top and bottom edges bridge the gap. For example, a previous end
					// of 120 and a start of 150 draw both lines from 120 to 150.
					if (previousPartEndX != 0 && previousPartEndX < partStartX){
			    		boxSB.append("      <line x1=\"").append(round2(previousPartEndX)).append("\" y1=\"").append(round2(baseY+4)).append("\" x2=\"").append(round2(partStartX)).append("\" y2=\"").append(round2(baseY+4)).append("\" style=\"stroke-dasharray: 9, 5; stroke: #AAAAFF; stroke-width: 2;\"/>\n");
			    		boxSB.append("      <line x1=\"").append(round2(previousPartEndX)).append("\" y1=\"").append(round2(baseY+16)).append("\" x2=\"").append(round2(partStartX)).append("\" y2=\"").append(round2(baseY+16)).append("\" style=\"stroke-dasharray: 9, 5; stroke: #AAAAFF; stroke-width: 2;\"/>\n");
					}
					
					previousPartEndX = partEndX;
				}
				
				if (isLinkAnchorImplementation) {
					boxSB.append("    </a>\n");
				}
				else if (isLinkDomImplemenation){
					boxSB.append("    </g>\n");
				}
				activityToSVG.put(activity, boxSB.toString());
				// Bars keep their own row offset, which matches the label rows because both walk
				// the activities in the same order.
				baseY += 20;
			}
			// Group members are removed from activityToSVG, so each bar is written once, inside
			// its group frame. The frame spans from the members' smallest SLA start x to their
			// largest end x, padded by 3 on each side, and starts at the row of the first member
			// listed. Its height of 20 per member assumes the members occupy consecutive rows.
			// getModel in this class sets an empty group list.
			for (Iterator groupIt = model.getGroups().iterator(); groupIt.hasNext(); ){
				GanttActivityGroupVO group = (GanttActivityGroupVO)groupIt.next();
				int nbrActivities = group.getActivities().size();
				StringBuffer groupSB = new StringBuffer();
				StringBuffer boxesSB = new StringBuffer();
				double minX = 0, maxX = 0;
				boolean first = true;
				for (Iterator activityIt = group.getActivities().iterator(); activityIt.hasNext(); ){
					GanttActivityVO activity = (GanttActivityVO)activityIt.next();
					String box = (String)activityToSVG.remove(activity);
					boxesSB.append(box);
					double startX = getX(activity.getSLAStart());
					double endX = getX(activity.getEnd());
					if (first){
						// baseY is reused here as the group's top row; it is reset to 0 before the
						// dependency pass.
						baseY = 20 * model.getActivities().indexOf(activity);
						minX = startX;
						maxX = endX;
						first = false;
					}
					else{
						if (minX > startX){
							minX = startX;
						}
						if (maxX < endX){
							maxX = endX;
						}
					}
				}
				groupSB.append("  <g>\n");
				groupSB.append("    <rect x=\"").append(round2(minX-3)).append("\" y=\"").append(round2(baseY+1)).append("\" height=\"").append(round2(nbrActivities*20 - 2)).append("\" width=\"").append(round2(maxX - minX + 6)).append("\" class=\"group\"/>");
				groupSB.append(boxesSB);
				groupSB.append("  </g>\n");
				sb.append(groupSB);
			}
			// Bars of activities in no group, still in model order.
			for (Iterator boxValuesIt = activityToSVG.values().iterator(); boxValuesIt.hasNext(); ){
				sb.append((String)boxValuesIt.next());
			}
			baseY = 0;
			// Arrows are drawn from each activity's waiting-for side, so each dependency appears
			// once. baseY is the row of the waiting activity and baseYOfDep the row of the
			// activity it waits for.
			for (Iterator depsOwnerIt = model.getActivities().iterator(); depsOwnerIt.hasNext(); ){
				GanttActivityVO activity = (GanttActivityVO)depsOwnerIt.next();
				for (Iterator depIt = activity.getWaitingForDependancies().iterator(); depIt.hasNext(); ){
					GanttDependancyVO dep = (GanttDependancyVO)depIt.next();
					GanttActivityVO depActivity = dep.getFromActivity();
					String depId = "d" + dep.getId();
					if (isLinkAnchorImplementation) {
						sb.append("    <a id=\"").append(depId).append("\"");
					}
					else if (isLinkDomImplemenation){
						sb.append("    <g id=\"").append(depId).append("\" cursor='pointer'");
					}
					String fromId = String.valueOf(dep.getFromActivity().getId());
					String toId = String.valueOf(dep.getToActivity().getId());
					sb.append(" onmouseover=\"dep_mouseover(evt, '").append(depId).append("', '").append(fromId).append("', '").append(toId).append("')\" onmouseout=\"dep_mouseout(evt, '")
																	.append(depId).append("', '").append(fromId).append("', '").append(toId).append("')\"");
					sb.append(">\n");
					double baseYOfDep = 20 * model.getActivities().indexOf(depActivity);
					// The arrow leaves the predecessor's row middle at its bar end, steps 5 right,
					// drops to the waiting row and ends at getX(getSLAPartStartAfter(predecessor
					// end)). If that target is less than 17 beyond the start, the drop slants 17
					// units back. With start 100, target 150 drops straight at x 105, while target
					// 110 drops to x 88 and then runs to 110.
					if (dep.getType() == AFTER_VALIDATION_DEPENDANCY)
					{
						double startX = (Double)activityToEndX.get(depActivity);
						double endX = getX(activity.getSLAPartStartAfter(depActivity.getEnd()));  
						
						sb.append("      <path d=\"M ").append(round2(startX)).append(" ").append(round2(baseYOfDep + 10)).append(" ");
						sb.append("l 5 0 ");
						if (startX + 17 <= endX)
					    	sb.append("l 0 ");
						else
					    	sb.append("l -17 ");
						sb.append(round2(baseY - baseYOfDep)).append(" ");
						sb.append("L ").append(round2(endX)).append(" ").append(round2(baseY+10))
										.append("\" stroke=\"black\" stroke-width=\"1\" fill=\"none\" marker-end=\"url(#mArrow)\"");
					}
					else
					{
						// Other dependency types draw a straight line ending in a circle. If the
						// two bars overlap by at least 20 units, the line is vertical at the
						// middle of the overlap: bars 0–100 and 50–200 overlap over 50–100, giving
						// x 75.
						double aStartX = getX(depActivity.getSLAStart());
						double aEndX = getX(depActivity.getEnd());
						double bStartX = getX(activity.getSLAStart());
						double bEndX = getX(activity.getEnd());
						double startX, endX;
						double intersectionStartX = Math.max(aStartX, bStartX);
						double intersectionEndX = Math.min(aEndX, bEndX);
						if (intersectionStartX + 20 <= intersectionEndX){
							startX = (intersectionStartX+intersectionEndX)/2;
							endX = startX;
						}
						else if (aEndX < bStartX + 20){
							if (aEndX - aStartX >= 20){
								startX = aEndX - 10;
							}
							else{
								startX = (aStartX+aEndX)/2;
							}
							if (bEndX - bStartX >= 20){
								endX = bStartX + 10;
							}
							else{
								endX = (bStartX+bEndX)/2;
							}
						}
						else{
							// Otherwise the line runs from 10 after the predecessor's start to 10
							// before the dependant's end, again using the middle of a bar shorter
							// than 20.
							if (aEndX - aStartX >= 20){
								startX = aStartX + 10;
							}
							else{
								startX = (aStartX+aEndX)/2;
							}
							if (bEndX - bStartX >= 20){
								endX = bEndX - 10;
							}
							else{
								endX = (bStartX+bEndX)/2;
							}
						}
						sb.append("      <path d=\"M ").append(round2(startX)).append(" ").append(round2(baseYOfDep + 10)).append(" ");
						sb.append("L ").append(round2(endX)).append(" ").append(round2(baseY+10))
										.append("\" stroke=\"black\" stroke-width=\"1\" fill=\"none\" marker-end=\"url(#mCircle)\"");
				}
					// The path element was left open above. It gets a tooltip child for a
					// non-empty comment and is self-closed otherwise.
					if ((dep.getComment() != null) && (dep.getComment().length() > 0)){
						sb.append(">\n");
						sb.append("        <title>").append(utilities.enc(dep.getComment())).append("</title>\n");
						sb.append("      </path>\n");
					}
					else{
						sb.append("/>\n");
					}
					if (isLinkAnchorImplementation){
						sb.append("    </a>\n");
					}
					else if (isLinkDomImplemenation){
						sb.append("    </g>\n");
					}
				}
				baseY += 20;
			}
			sb.append("  </g>\n");
		}
		// The next page builds the model again, from the data as it is then.
		resetModel();
		return sb.toString();
	}
	
	/**
	 * Scans every activity's SLA start and end for the earliest and latest dates. It starts from
	 * null each time, so a rebuilt model never keeps the old range.
	 */
	protected void initialize(GanttModelVO model){
		this.minDate = null;
		this.maxDate = null;
		for(Iterator it = model.getActivities().iterator(); it.hasNext();){
			GanttActivityVO activity = (GanttActivityVO) it.next();
			if (minDate == null){
				minDate = activity.getSLAStart();
			}
			else{
				if (activity.getSLAStart().before(this.minDate)){
					minDate = activity.getSLAStart();
				}
			}
			if (maxDate == null){
				maxDate = activity.getSLAStart();
			}
			else{
				if (maxDate.before(activity.getSLAStart())){
					maxDate = activity.getSLAStart();
				}
			}
			// The end is compared against both bounds too, so the range covers whole bars.
			if (activity.getEnd().before(minDate)){
				minDate = activity.getEnd();
			}
			if (maxDate.before(activity.getEnd())){
				maxDate = activity.getEnd();
			}
		}
		super.initialize();
	}

	protected Date getMinDate()
	{
		return minDate;
	}

	protected Date getMaxDate()
	{
		return maxDate;
	}

	protected double getMaxWidth()
	{
		return 650;
	}
	
	/**
	 * Subclass hook. A negative value makes getModel extrapolate unfinished items, its magnitude
	 * being ETC completed per week across all active items; zero or positive shows them only as
	 * recorded.
	 */
	protected abstract double getVelocity();

	/**
	 * Subclass hook: the states whose items seed the model; items they wait for, directly or
	 * transitively, are added as well.
	 */
	protected abstract List<ItemState> getInitialItemStates();

	protected abstract String _getTitle();
	
	/**
	 * Working state for one item while getModel runs: its dates, remaining ETC, bar parts,
	 * dependency events and the dependencies currently blocking it.
	 */
	private static class ItemData {
		GanttActivityVO activity;
		Date itemStart;
		Date itemEnd;
		Date previousDate;
		double remainingETC;
		Item item;
		ItemState lastItemState;
		List<ActitivityPartVO> slaParts;
		List<DependancyItemEvent> itemEvents; 
		/**
		 * After the event sweep, holds the dependencies with no end event; the extrapolation
		 * treats an item as blocked while this is non-empty.
		 */
		Set<ItemDependancy> activeDeps;
		
		/**
		 * Extrapolated time accumulated since the item last became unblocked; its extrapolated
		 * part reaches back this far from the date it finishes.
		 */
		long totalMillisToAdd;

		private ItemData(Item item, ItemState lastItemState)
		{
			this.item = item;
			this.lastItemState = lastItemState;
			this.slaParts = new LinkedList<ActitivityPartVO>();
			this.itemEvents = new LinkedList<DependancyItemEvent>();
			this.activeDeps = new HashSet<ItemDependancy>();
		}
	};
	
	private static enum ItemEventType{
		DEP_START,
		DEP_END
	}
	
	/**
	 * Start or end of a dependency on the waiting item's timeline; getModel sorts these by date
	 * and sweeps through them.
	 */
	private static class DependancyItemEvent{
		ItemEventType type;
		Date date;
		ItemDependancy dep;
		
		private DependancyItemEvent(ItemEventType type, Date date, ItemDependancy dep)
		{
			this.type = type;
			this.date = date;
			this.dep = dep;
		}
	}

	/**
	 * Builds the model on first use and caches it until resetModel. It runs five steps: collect
	 * items, build bar parts from history, fade dependency waits, order and optionally
	 * extrapolate, then link dependencies.
	 */
	public GanttModelVO getModel()
	{
		if (model == null){
			GanttModelVO ganttModel = new GanttModelVO(_getTitle());
			ganttModel.setGroups(Collections.EMPTY_LIST);
			List<GanttActivityVO> activities = new LinkedList<GanttActivityVO>();
			double velocity = getVelocity();
			List<Item> allItems = new LinkedList<Item>();
			Map<Long,GanttActivityVO> allActivities = new HashMap<Long,GanttActivityVO>();
			// We need to populate all data for all waiting items
			Set<ItemData> initialItems = new HashSet<ItemData>();
			// Ids already queued or processed; it keeps the walk from adding an item twice or
			// looping on cyclic dependencies.
			Set<Long> accumulatedItemIds = new HashSet<Long>();
			for (ItemState itemState: getInitialItemStates()){
				initialItems.add(new ItemData(itemState.getItem(), itemState));
				accumulatedItemIds.add(itemState.getItem().getId());
			}
			Map<Long, ItemData> items = new HashMap<Long, ItemData>();
			// Worklist walk: each item taken from the set is recorded, and every item it waits for
			// that is not yet known is queued with its last state.
			while(!initialItems.isEmpty()){
				ItemData data = initialItems.iterator().next();
				initialItems.remove(data);
				items.put(data.item.getId(), data);
				for (ItemDependancy dep: data.item.getWaitingFor()){
					Item depOriginItem = dep.getDependsOn();
					if (!accumulatedItemIds.contains(depOriginItem.getId())){
						initialItems.add(new ItemData(depOriginItem, utilities.getLastState(depOriginItem)));
						accumulatedItemIds.add(depOriginItem.getId());
					}
				}
			}
			for (ItemData data: items.values()){
				// Label is "<version> [short name] name", with the version prefix only when the
				// last state has one; version v2, short name DEV and name Login give "v2 [DEV]
				// Login".
				data.activity = new GanttActivityVO(data.item.getId(), (data.lastItemState.getVersion() != null?(data.lastItemState.getVersion().getName() + " "):"") + "[" + data.lastItemState.getShortName() + "] " + data.lastItemState.getName(), false);
				data.activity.setLongName(data.activity.getName());
				data.activity.setUrl("item.seam?itemId=" + data.item.getId());
				ItemState startItemState = (ItemState) em.createNamedQuery("ItemState.findFirstByItem").setParameter("itemId", data.item.getId()).getSingleResult();
				data.itemStart = startItemState.getTimestamp();
				data.remainingETC = data.lastItemState.getEtc();
				// An item with ETC left has no end yet; otherwise its end is the timestamp of its
				// last state with zero ETC.
				if (data.lastItemState.getEtc() > 0){
					data.itemEnd = null;
				}
				else{
					ItemState lastItemStateWithZeroETC = (ItemState) em.createNamedQuery("ItemState.findLastWithZeroETCByItem").setParameter("itemId", data.lastItemState.getItem().getId()).getSingleResult();
					data.itemEnd = lastItemStateWithZeroETC.getTimestamp();
				}
				List<ItemState> itemHistory = em.createNamedQuery("ItemState.findByItem").setParameter("itemId", data.item.getId()).getResultList();
				State currentState = null;
				Date start = null;
			
				//Add required SLA Parts to item
				for (ItemState itemState : itemHistory){
					// Consecutive history entries in the same state merge into one part, which
					// closes at the first entry with a different state. For example, states A, A,
					// B at t1, t2, t3 give one A part from t1 to t3.
					State newState = itemState.getState();
					if (currentState == null){
						currentState = newState;
						start = itemState.getTimestamp();
					}
					else{
						if (!newState.equals(currentState)){
							data.slaParts.add(new ActitivityPartVO(start, itemState.getTimestamp(), currentState.getColor(), currentState.getName(), false));
							currentState = newState;
							start = itemState.getTimestamp();
						}
					}
				}
				// The last state gets an open part up to now unless it is its lane's final state,
				// so finished items show no part for the final state.
				if (!utilities.getFinalState(currentState.getLane().getId()).equals(currentState)){
					data.slaParts.add(new ActitivityPartVO(start, new Date(), currentState.getColor(), currentState.getName(), false));
				}
				data.activity.setSLAParts(data.slaParts);
				data.previousDate = data.lastItemState.getTimestamp();
			}
			
			// Contruct item's dependency information
			for (ItemData data: items.values()){
				for (ItemDependancy dep: data.item.getWaitingFor()){
					ItemData dependsOn = items.get(dep.getDependsOn().getId());
					// Some cases were we don't want to consider the dependancy
					if (dep.getStartDate() != null && (dependsOn.itemEnd == null || dep.getStartDate().before(dependsOn.itemEnd))){
						data.itemEvents.add(new DependancyItemEvent(ItemEventType.DEP_START, dep.getStartDate(), dep));
						if (dep.getEndDate() != null){
							if (dependsOn.itemEnd == null){
								data.itemEvents.add(new DependancyItemEvent(ItemEventType.DEP_END, dep.getEndDate(), dep));
							}
							else if (dep.getEndDate().before(dependsOn.itemEnd)){
								data.itemEvents.add(new DependancyItemEvent(ItemEventType.DEP_END, dep.getEndDate(), dep));
							}
							else{
								data.itemEvents.add(new DependancyItemEvent(ItemEventType.DEP_END, dependsOn.itemEnd, dep));
							}
						}
						else if (dependsOn.itemEnd != null){
							data.itemEvents.add(new DependancyItemEvent(ItemEventType.DEP_END, dependsOn.itemEnd, dep));
						}
					}
				}
				// Collections.sort is stable, so events with equal dates keep the order they were
				// added in, with a start before its own end.
				Collections.sort(data.itemEvents, new Comparator<DependancyItemEvent>(){

					@Override
					public int compare(DependancyItemEvent itemEvent, DependancyItemEvent other)
					{
						return itemEvent.date.compareTo(other.date);
					}});
				data.previousDate = data.itemStart;
				ActitivityPartVO latestTransparent = null;
				// activeDeps tracks overlapping dependencies, so only the first start fades the
				// bar and only the last end restores it.
				for (DependancyItemEvent event: data.itemEvents)
				{
					switch(event.type)
					{
					case DEP_START:
					{
						if (data.activeDeps.isEmpty()){
							// getSLAPart returns the first part ending at or after the date. If
							// that part began earlier it is split: the original keeps the opaque
							// span up to the date, and a transparent copy covers the rest. A part
							// starting exactly at the date is just made transparent, and
							// latestTransparent remembers the faded part for the matching end.
							ActitivityPartVO currentSLAPart = getSLAPart(data.slaParts, event.date);
							if (currentSLAPart != null){
								if (currentSLAPart.getStart().getTime() < event.date.getTime()){
									Date endDate = currentSLAPart.getEnd();
									currentSLAPart.setEnd(event.date);
									latestTransparent = new ActitivityPartVO(event.date, endDate, currentSLAPart.getColor(), currentSLAPart.getState(), true);
									data.slaParts.add(data.slaParts.indexOf(currentSLAPart) + 1, latestTransparent);
								}
								else{
									latestTransparent = currentSLAPart;
									currentSLAPart.setTransparent(true);
								}
							}
						}
						data.activeDeps.add(event.dep);
						break;
					}
					case DEP_END:
					{
						data.activeDeps.remove(event.dep);
						// When the last active dependency ends, parts from latestTransparent on
						// that end before the date are faded, and the first part reaching the date
						// becomes latestTransparent. It is then split at the date, so its
						// remainder, from the date to its old end, is opaque again.
						if (data.activeDeps.isEmpty() && latestTransparent != null){
							if (latestTransparent.getEnd().getTime() < event.date.getTime()){
								for (ActitivityPartVO part: data.slaParts.subList(data.slaParts.indexOf(latestTransparent), data.slaParts.size())){
									if (part.getEnd().getTime() < event.date.getTime()){
										part.setTransparent(true);
									}
									else {
										latestTransparent = part;
										break;
									}
								}
							}
							Date endDate = latestTransparent.getEnd();
							latestTransparent.setEnd(event.date);
							data.slaParts.add(data.slaParts.indexOf(latestTransparent) + 1, new ActitivityPartVO(event.date, endDate, latestTransparent.getColor(), latestTransparent.getState(), false));
						}
						break;
					}
					}
				}
			}
			
			// Add all finished items first
			List<ItemData> remainingItems = new LinkedList<ItemData>();
			// Finished items (no ETC left) are listed first, in map iteration order.
			for (ItemData data: items.values()){
				if (data.remainingETC == 0){
					activities.add(data.activity);
					allItems.add(data.item);
					allActivities.put(data.item.getId(), data.activity);
				}
				else{
					remainingItems.add(data);
				}
			}

			// Extrapolate unfinished items if necessary
			if (velocity >= 0){
				for (ItemData data: remainingItems){
					activities.add(data.activity);
					allItems.add(data.item);
					allActivities.put(data.item.getId(), data.activity);
				}
			}
			else{
				Date currentDate = new Date();
				boolean first = true;
				int previousRemainingItems = remainingItems.size();
				// Each round moves a simulated clock to the moment the unblocked item with the
				// least ETC finishes. The loop stops when no items remain or a round removes none,
				// and items still blocked then are left out of the activities.
				while(!remainingItems.isEmpty() && (first || previousRemainingItems > remainingItems.size())){
					first = false;
					previousRemainingItems = remainingItems.size();
					// Get all items that are active
					List<ItemData> activeRemainingItems = new LinkedList<ItemData>();
					for (ItemData data: remainingItems){
						if (data.activeDeps.isEmpty()){
							activeRemainingItems.add(data);
						}
					}
					ItemData minETCItem = null;
					for (ItemData data: activeRemainingItems){
						if (minETCItem == null || minETCItem.remainingETC > data.remainingETC){
							minETCItem = data;
						}
					}
					if (minETCItem == null){
						// Every remaining item waits for another one: no progress is possible
						break;
					}
					
					double minRemainingETC = minETCItem.remainingETC;
					// Active items share the velocity, so finishing minETC on each of n items
					// takes minETC × n / |velocity| weeks; ETC 2 on 3 items at velocity -6 takes
					// one week. The minus sign gives a positive duration because velocity is
					// negative here.
					long millisToAdd = Math.round(-(minRemainingETC * activeRemainingItems.size() * GlobalUtilities.WEEK / velocity));
					currentDate = new Date(currentDate.getTime() + millisToAdd);
					HashSet<Long> removedItemIds = new HashSet<Long>();
					for (ItemData data: activeRemainingItems){
						// Every active item advances by the same ETC, so the item that set the
						// minimum reaches exactly 0, as does any with equal ETC. A finished item
						// gets a grey transparent extrapolated part covering all time accumulated
						// for it and joins the activities.
						data.remainingETC -= minRemainingETC;
						data.totalMillisToAdd += millisToAdd;
						if (data.remainingETC == 0){
							data.slaParts.add(new ActitivityPartVO(new Date(currentDate.getTime() - data.totalMillisToAdd), new Date(currentDate.getTime()), "#808080", messages.get("gantt_extrapolated"), true));
							activities.add(data.activity);
							allItems.add(data.item);
							allActivities.put(data.item.getId(), data.activity);
							remainingItems.remove(data);
							removedItemIds.add(data.item.getId());
						}
					}
					// Blocked items drop dependencies on items that just finished; once none
					// remain, their accumulated time restarts from the current simulated date.
					for (ItemData data: remainingItems){
						if (!data.activeDeps.isEmpty()){
							// Remove finished dependancies
							for (Iterator<ItemDependancy> depIt = data.activeDeps.iterator(); depIt.hasNext();){
								ItemDependancy dep = depIt.next();
								if (removedItemIds.contains(dep.getDependsOn().getId())){
									depIt.remove();
								}
							}
							if (data.activeDeps.isEmpty()){
								data.previousDate = currentDate;
								// reset the total time
								data.totalMillisToAdd = 0;
							}
						}
					}
				}
			}			
			
			// Dependency links are added only after every activity is known, so any dependency
			// with both ends in the chart can be linked.
			for (Item item: allItems){
				initDependancies(item, allActivities);
			}
			ganttModel.setActivities(activities);
			model = ganttModel;
		}
		return model;
	}
	
	/**
	 * Relies on the parts being in time order; returns null when the date is after every part.
	 */
	private ActitivityPartVO getSLAPart(List<ActitivityPartVO> parts, Date date){
		for (ActitivityPartVO part:parts){
			if (date.getTime() <= part.getEnd().getTime()){
				return part;
			}
		}
		return null;
	}

	/**
	 * Creates one AFTER_VALIDATION_DEPENDANCY link per waiting-for dependency of the item and
	 * registers it on both activities. Dependencies whose other item is not in the chart are
	 * skipped.
	 */
	private void initDependancies(Item item, Map<Long, GanttActivityVO> allActivities)
	{
		for (ItemDependancy iDep: item.getWaitingFor()){
			GanttActivityVO fromActivity = allActivities.get(iDep.getDependsOn().getId());
			GanttActivityVO toActivity = allActivities.get(iDep.getDependant().getId());
			if (fromActivity != null && toActivity != null){
				GanttDependancyVO dep = new GanttDependancyVO(iDep.getId(), fromActivity, toActivity, null, iDep.getComment(), AFTER_VALIDATION_DEPENDANCY);
				fromActivity.addNecessaryForDependancy(dep);
				toActivity.addWaitingForDependancy(dep);
			}
		}
	}
	
	/**
	 * Reading the title builds the model if it is not cached.
	 */
	public String getTitle(){
		return getModel().getTitle();
	}
	
    public String getExtLinkImpl() {
		return extLinkImpl;
	}

	public void setExtLinkImpl(String extLinkImpl) {
		this.extLinkImpl = extLinkImpl;
	}

	/**
	 * Hands the configured extLinkImpl to the superclass.
	 */
	@Override
	protected String getLinkImplementation()
	{
		return extLinkImpl;
	}

	@Override
	protected boolean isAcceptScrolling()
	{
		return false;
	}
	
	/**
	 * Label column of 200, the month columns from the superclass, and 100 spare on the right,
	 * rounded up.
	 */
	public int getWidth(){
		initialize();
		return (int)Math.ceil(200 + getMonthsWidth() + 100);
	}
	
	/**
	 * 10 top margin, 5, 20 per activity row, then 25 and 20 below; 3 activities give 120.
	 */
	public int getHeight(){
		initialize();
		return Math.round(10+5+20*(getModel().getActivities().size())+25+ 20);
	}

	/**
	 * Drops the cached model, clears the date-range flag and reinitialises the superclass, so the
	 * next getModel or initialize queries the database again.
	 */
	protected void resetModel(){
		model = null;
		initialized = false;
		reInit();
	}

	/**
	 * Container lifecycle hook; no cleanup is done here.
	 */
	@Remove
	@Destroy
	public void remove() {
	}
}
