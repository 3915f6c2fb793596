package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.ItemRole;
import be.ixnevo.lean.entity.ItemState;
import be.ixnevo.lean.entity.ItemTagState;
import be.ixnevo.lean.entity.Lane;
import be.ixnevo.lean.entity.Person;
import be.ixnevo.lean.entity.Product;
import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.entity.State;
import be.ixnevo.lean.utils.TextUtilities;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;

import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.core.Conversation;

/**
 * Implementation of the WhiteBoard interface.
 */
@Stateful
@Name("whiteBoard")
public class WhiteBoardImpl implements WhiteBoard {

	@In private Person person; // The person who requested the generation of the SVG (usually the logged in user)
	@In(create = true) private MyPermissionResolver permission;
	@In
	private EntityManager em;
	@In
	private Conversation conversation;

	private String extLinkImpl; // Implementation strategy for managing referrals
	private boolean mini; // Indicates whether to generate a mini (75% of normal size) or full-size

	@In(create = true)
	private Utilities utilities;
	@In(create = true)
	private Factories factories;

	@In
	private Project project; // Context of the project being displayed on the board
	@In(create = true)
	private Map<String, String> messages; // Current language messages
	@In(create = true)
	private MessageBuilder messageBuilder;
	
	private static final double MINI_SCALE = 0.75;
	
	/** 
	 * @see WhiteBoard#getWidth(boolean)
	 */
	public int getWidth(boolean mini) {
		List<Lane> lanes = factories.getAllLanes();
		int maxStateDisplayed = 0;
		for (Lane lane : lanes) {
			// Columns position in the lane
			List<State> states = getStates(lane.getId());
			int nbrDisplayed = 0;
			for (State state : states) {
				if (state.isDisplayedOnBoard()) {
					nbrDisplayed++;
				}
				else {
					if (nbrDisplayed > 0) {
						nbrDisplayed++;
					}
				}
			}
			if (nbrDisplayed > maxStateDisplayed) {
				maxStateDisplayed = nbrDisplayed;
			}
		}
		int width = 35 + 150 * maxStateDisplayed + 150;
		if (mini) {
			width = (int) Math.ceil(width * MINI_SCALE);
		}
		return width;
	}

	@SuppressWarnings("unchecked")
	private List<State> getStates(long laneId) {
		return em.createNamedQuery("State.findByLaneOrderedByOrder")
				.setParameter("laneId", laneId).getResultList();
	}

	@SuppressWarnings("unchecked")
	private List<State> getDisplayedStates(Lane lane) {
		return em.createNamedQuery("State.getDisplayed")
				.setParameter("laneId", lane.getId()).getResultList();
	}

	/**
	 * @return whether the current user can see the actual time spent.
	 */
	public boolean canSeeActuals() {
		return permission.hasPermission("ActivityReport", "read");
	}

	/** 
	 * @see WhiteBoard#getHeight(boolean)
	 */
	public int getHeight(boolean mini) {
		int height = 0;
		List<Lane> lanes = factories.getAllLanes();
		for (Lane lane : lanes) {
			height += getHeight(lane, mini);
			height += 5;
		}
		return height;
	}

	/**
	 * Calculate the height of a lane
	 * @param lane the lane we want to calculate the height
	 * @param mini whether the version requested should be the "mini" version (75%) or full scale.
	 * @return the height of the lane.
	 */
	private int getHeight(Lane lane, boolean mini) {
		// Initial dimension for a column and an empty lane
		int maxHeight = 300;

		@SuppressWarnings("unchecked")
		List<State> states = getDisplayedStates(lane);
		for (int stateIndex=0; stateIndex<states.size(); stateIndex++) {
			State state = states.get(stateIndex);

			@SuppressWarnings("unchecked")
			List<ItemState> items = em.createNamedQuery("ItemState.findByProjectAndByState")
			.setParameter("projectId", project.getId()).setParameter("stateId", state.getId()).getResultList();

			// Total height for the current column
			int columnHeight = 40; // Title of the column

			for (int itemIndex=0; itemIndex<items.size(); itemIndex++) {
				ItemState itemState = items.get(itemIndex);
				@SuppressWarnings("unchecked")
				// Calculate the number of roles attached to the item
				List<ItemRole> itemRoles = em.createNamedQuery("ItemRole.findByItem")
				.setParameter("itemId", itemState.getItem().getId()).getResultList();
				@SuppressWarnings("unchecked")
				// Calculate the number of tags attached to the item
				List<ItemTagState> itemTags = em.createNamedQuery("ItemTagState.findByItem")
				.setParameter("itemId", itemState.getItem().getId()).getResultList();
				// Calculate the dimension of the item
				// ??? TODO <= VERIFIER LES DIMENSIONS ICI (IL Y A DES CHOSES BIDONS MECHANT)
				int itemHeight = 40 + Math.max(itemRoles.size(), itemTags.size()) * 20;
				
				if (itemState.getValidationTargetState() != null) {
					columnHeight += 15;
				}
				// Bottom line with progress bar
				columnHeight += 16;
				// Add item height to current column height
				columnHeight += itemHeight + 5;
			}

			// Empty slots in the column
			if (items.size() < state.getMaxItems()) {
				columnHeight += 20 * (state.getMaxItems()-items.size());
			}
			columnHeight += 15;

			if (columnHeight > maxHeight) {
				// This column is higher than the current highest column
				maxHeight = columnHeight;
			}
		}

		if (mini) {
			maxHeight = (int) Math.ceil(maxHeight * MINI_SCALE);
		}
		
		return maxHeight;
	}

	/** 
	 * @see WhiteBoard#generate()
	 */
	public String generate() {
		StringBuffer sb = new StringBuffer();
		// Implementation strategy for referrals
		boolean isLinkAnchorImplementation = "ANCHOR".equals(extLinkImpl);
		boolean isLinkDomImplemenation = "DOM".equals(extLinkImpl);
		// If no known strategy was requested
		if (!isLinkAnchorImplementation && !isLinkDomImplemenation) {
			// We decide that link will be implemented as an anchor
			isLinkAnchorImplementation = true;
			isLinkDomImplemenation = false;
		}
		// Flag that indicates whether user has permission to edit states of items
		boolean canEditItems = permission.hasPermission("Item", "update");
		// Flag that indicates whether user has permission to see actual time spent
		boolean canSeeActuals = canSeeActuals();

		// Java script for managing the URL
		sb.append("  <defs>\n");
		sb.append("   <script type=\"text/ecmascript\"> <![CDATA[\n");
		if (isLinkDomImplemenation) {
			sb.append("    <!-- ECMAScript to change the URL of parent of the SVG -->\n");
			sb.append("      function goToItem(itemId) {\n");
			sb.append("        window.parent.location='/lean/item.seam?cid=").append(conversation.getId()).append("&itemId=").append("' + itemId;\n");
			sb.append("      }\n");
		}
		if (canEditItems) {
			sb.append("      function moveItemToState(itemId, stateId) {\n");
			sb.append("        window.parent.location='/lean/project.seam?cid=").append(conversation.getId()).append("&projectId="
					+ project.getId() + "&actionMethod=project.xhtml:nonRecurrentItemManager.tryMove()&itemId=' + itemId + '&stateId=' + stateId;\n");
			sb.append("      }\n");
		}
		sb.append("    ]]> </script>\n");
		sb.append("  </defs>");
		// The rotation is done with "rotate(270)" (270 instead of -90) so scale will 
		// still be positive (+1) if a parent tag has used scale(0.75)
		sb.append("<g id='root'").append(mini ? " transform='scale(0.75)'" : "").append(">\n");
		// List of all lanes (columns on the kanban board)
		List<Lane> lanes = factories.getAllLanes();
		int laneStart = 0;
		for (Lane lane : lanes) {
			// Columns position in the lane
			List<State> states = getStates(lane.getId());
			// We are not considering other columns than organizational columns. We count the number of displayed states
			int stateDisplayed = 0;
			// Calculate current lane height, at full size: the root group scales the mini board
			int laneHeight = getHeight(lane, false);

			// Lane name
			sb.append("  <g transform='rotate(270)'>\n"); // <!-- We add 10 to the Y-axis offset so the name of the
			// line can fit. The add of 10 in Y axis is because of the rotation angle -->
			sb.append("    <text x='-").append(10 + laneStart + laneHeight).append("' y='10' dx='").append(laneHeight).append("' dy='15' class='laneTitle'>");
			sb.append(utilities.enc(messageBuilder.getMessage("kanban_lane", lane.getName())));
			sb.append("</text>\n");
			sb.append("  </g>\n");

			// Display all the lines
			for (int stateIndex=0; stateIndex<states.size(); stateIndex++) {
				State state = states.get(stateIndex);

				// Number of items in the column
				@SuppressWarnings("unchecked")
				int numberOfItemsInState = em.createNamedQuery("ItemState.findLatestByProjectAndState").setParameter("projectId", project.getId()).setParameter("stateId", state.getId()).getResultList().size();

				// Only consider the displayed states
				if (state.isDisplayedOnBoard() || stateDisplayed > 0) {
					// <g id='s45'> contains the "column" information. The 45 makes it possible to identify the state in the jQuery
					sb.append("  <g transform='translate(").append(35 + stateDisplayed * 150).append(",").append(10 + laneStart).append(")' id='s").append(state.getId()).append("'>\n");

					int stateHeight;
					if (state.isDisplayedOnBoard()) {
						stateHeight = laneHeight - 10;
					}
					else {
						stateHeight = 64;
					}
					boolean tooManyItems = state.isDisplayedOnBoard() && numberOfItemsInState > state.getMaxItems();
					// Background column
					sb.append("    <rect x='0' y='0' width='140' height='").append(stateHeight).append("' class='").append(tooManyItems ? "redColumn" : "column");
					sb.append("' onmouseover='hoverState(evt, ").append(state.getId()).append(")' onmouseout='unhoverState(evt, ").append(state.getId()).append(")'/>\n");
					// State title
					sb.append("    <rect x='0' y='0' width='140' height='24' class='columnTitleBG' fill='").append(state.getColor()).append("'/>\n");
					sb.append("    <text x='70' y='18' class='columnTitle'>").append(utilities.enc(utilities.fitString(state.getName(), 19))).append("</text>\n");
					if (state.getDescription() != null && state.getDescription().length() > 0) {
						sb.append("    <title>").append(utilities.enc(state.getDescription())).append("</title>");
					}
					// Rectangle that used by Javascript to provide visual feedback on the column
					sb.append("    <rect id='c").append(state.getId()).append("' x='0' y='0' width='140' height='").append(stateHeight).append("' stroke-width='3' stroke='black' fill='none' display='none'/>\n");
					// If the status is to be displayed, we display all items attached to this state
					if (state.isDisplayedOnBoard()) {
						// Calculate all items attached to the state
						@SuppressWarnings("unchecked")
						List<ItemState> items = em.createNamedQuery("ItemState.findByProjectAndByState")
						.setParameter("projectId", project.getId()).setParameter("stateId", state.getId()).getResultList();
						// Y-axis position of the current idem
						int yOffset = 32;
						// Display all items in the column (state)
						for (int itemIndex=0; itemIndex<items.size(); itemIndex++) {
							// Current item
							ItemState itemState = items.get(itemIndex);
							long itemId = itemState.getItem().getId();
							sb.append("      <g transform='translate(").append(itemState.getValidationTargetState() == null ? 0 : 10).append(",").append(yOffset).append(")'>\n");
							if (isLinkAnchorImplementation) {
								sb.append("    <a id='i").append(itemId).append("' xlink:href='/lean/item.seam?cid=").append(conversation.getId()).append("&amp;itemId=").append(itemState.getItem().getId()).append("'>\n"); // <!-- Item -->
							}
							else {
								sb.append("    <g id='i").append(itemId).append("' cursor='pointer' onmouseover='hoverItem(evt, \"").append(itemId)
								.append("\")' onmouseout='unhoverItem(evt, \"").append(itemId).append("\")' onclick=\"goToItem('").append(itemState.getItem().getId()).append("');\">\n");
							}
							@SuppressWarnings("unchecked") // Calculate the number of roles attached to the item
							List<ItemRole> itemRoles = em.createNamedQuery("ItemRole.findActiveRolesByItem").setParameter("itemId", itemState.getItem().getId()).getResultList();
							@SuppressWarnings("unchecked") // Calculate the number of tags attached to the item
							List<ItemTagState> itemTags = em.createNamedQuery("ItemTagState.findByItem").setParameter("itemId", itemId).getResultList();

							// Calculate the dimension of the item
							int itemHeight = getItemHeight(itemRoles, itemTags, itemState);

							// Render the item
							renderItem(sb, itemState, itemRoles, itemTags, itemHeight, canSeeActuals);
							if (isLinkAnchorImplementation) {
								sb.append("    </a>\n");
							}
							else {
								sb.append("    </g>\n");
							}
							sb.append("      </g>\n");

							yOffset += itemHeight + 5;
						} // For each item

						// We draw the empty slot
						for (int j=items.size(); j<state.getMaxItems(); j++) {
							sb.append("    <rect x='65' y='").append(yOffset + 5).append("' width='10' height='10' class='emptySlot'/>\n");
							yOffset += 20;
						}
					} // If the state is displayed on the board

					sb.append("  </g>\n");
					stateDisplayed++;
				} // If the state is shown

			}  // For each state
			laneStart += laneHeight;
		}

		sb.append("</g>");

		return sb.toString();
	}

	/**
	 * Returns the size of a item box displayed on board.
	 * @param itemRoles role of the item
	 * @param itemTags tags of the item
	 * @param itemState state of the item
	 * @return the size of a item box displayed on board.
	 */
	private int getItemHeight(List<ItemRole> itemRoles, List<ItemTagState> itemTags,
			ItemState itemState) {
		// Calculate the dimension of the item
		int itemHeight = 40 + Math.max(itemRoles.size(), itemTags.size()) * 19;

		if (itemState.getValidationTargetState() != null) {
			itemHeight += 12;
		}
		// Bottom line with progress bar
		itemHeight += 16;
		return itemHeight;
	}

	/**
	 * Renders the box of an item with its roles, tags and progress bar.
	 * @param sb buffer the SVG is written to
	 * @param itemState state of the item
	 * @param itemRoles roles of the item
	 * @param itemTags tags of the item
	 * @param itemHeight height of the item box
	 * @param canSeeActuals whether the actual time spent may be shown
	 */
	private void renderItem(StringBuffer sb, ItemState itemState,
			List<ItemRole> itemRoles, List<ItemTagState> itemTags, int itemHeight,
			boolean canSeeActuals) {
		// We display the item itself
		Long itemId = itemState.getItem().getId();
		sb.append("        <rect id='r").append(itemId).append("' x='2' y='0' height='").append(itemHeight).append("' width='136' fill='").append(itemState.getProduct() != null ? itemState.getProduct().getColor() : Product.DEFAULT_COLOR).append("' stroke='black' stroke-width='1'>\n");
		sb.append("          <title>[").append(utilities.enc(itemState.getShortName())).append("] ").append(utilities.enc(itemState.getName())).append("</title>\n");
		sb.append("        </rect>\n");
		// Product and version of the item
		if (itemState.getVersion() != null) {
			// Display the product short name followed by the version number
			sb.append("        <text x='5' y='12' class='smallText' >").append(utilities.enc(utilities.fitString(itemState.getVersion().getProduct().getShortName() + (itemState.getVersion() != null ? " v" + itemState.getVersion().getName() : ""), 18))).append("</text>\n");
		}
		else if (itemState.getProduct() != null) {
			sb.append("        <text x='5' y='12' class='smallText'>").append(utilities.enc(itemState.getProduct().getShortName())).append("</text>\n");
		}
		// Item short name
		sb.append("        <text x='135' y='12' class='normalTextRight'>").append(utilities.enc(itemState.getShortName())).append("</text>\n");
		// Item name
		sb.append("        <text x='68' y='28' class='centeredText'>").append(utilities.enc(utilities.fitString(itemState.getName(), 20))).append("</text>\n");

		int itemRoleIndex = 0;
		// For each Role, display a colored box with the identification
		for (itemRoleIndex=0; itemRoleIndex<itemRoles.size(); itemRoleIndex++) {
			// The current role people is allocated to
			ItemRole itemRole = itemRoles.get(itemRoleIndex);
			if (itemRole.getEndDate() != null) {
				// People is allocated between start data and end date
				if (itemRole.getEndDate().compareTo(new Date()) > 0 // The current date is before the end date
						&& itemRole.getStartDate().compareTo(new Date()) < 0) { // And after the start date
					sb.append("        <g>\n");
					// Background color
					sb.append("          <path d='M 5 ").append(37 + 19 * itemRoleIndex).append(" l 20 0 l 10 7 l -10 7 l -20 0 z' fill='").append(itemRole.getRole().getColor()).append("'").append(itemRole.getPerson().getId() == person.getId() ? " stroke='black' stroke-width='2'" : "").append("/>\n");
					// Initials
					sb.append("          <text x='7' y='").append(47 + 19 * itemRoleIndex).append("' class='smallText'>").append(utilities.enc(itemRole.getPerson().getInitials())).append("</text>\n");
					// Title when mouse on the icon
					sb.append("          <title>").append(utilities.enc(itemRole.getPerson().getFirstName())).append(" ").append(utilities.enc(itemRole.getPerson().getLastName())).append(" (").append(utilities.enc(itemRole.getRole().getName())).append(")").append("</title>\n");
					sb.append("        </g>\n");
				}
			} 
			else {
				if (itemRole.getStartDate().compareTo(new Date()) < 0) { // Start date is in the past
					sb.append("        <g>\n");
					// Background color
					sb.append("          <path d='M 5 ").append(37 + 19 * itemRoleIndex).append(" l 20 0 l 10 7 l -10 7 l -20 0 z' fill='").append(itemRole.getRole().getColor()).append("'").append(itemRole.getPerson().getId() == person.getId() ? " stroke='black' stroke-width='2'" : "").append("/>\n");
					// Initials
					sb.append("          <text x='7' y='").append(47 + 19 * itemRoleIndex).append("' class='smallText'>").append(utilities.enc(itemRole.getPerson().getInitials())).append("</text>\n");
					// Title when mouse on the icon
					sb.append("          <title>").append(utilities.enc(itemRole.getPerson().getFirstName())).append(" ").append(utilities.enc(itemRole.getPerson().getLastName())).append(" (").append(utilities.enc(itemRole.getRole().getName())).append(")").append("</title>");
					sb.append("        </g>\n");
				}
			}
		}
		int itemTagIndex = 0;
		// For each Tag, display a colored box with the tag name
		for (itemTagIndex=0; itemTagIndex<itemTags.size(); itemTagIndex++) {
			// Current item tag
			ItemTagState itemTagState = itemTags.get(itemTagIndex);
			sb.append("        <g>\n");
			// Background color
			sb.append("          <path d='M 79 ").append(37 + 19 * itemTagIndex).append(" l 56 0 l -4 14 l -56 0 z' fill='").append(itemTagState.getItemtag().getTag().getColor()).append("'/>\n");
			// Tag name
			sb.append("          <text x='105' y='").append(47 + 19 * itemTagIndex).append("' class='centeredSmallText'>").append(utilities.enc(utilities.fitString(itemTagState.getItemtag().getTag().getName(), 7))).append("</text>\n");
			// Icon with the name attached to the notes (Title) or just the name of the annotation
			sb.append("          <title>").append(utilities.enc(itemTagState.getComment() != null ? itemTagState.getComment() + " (" + itemTagState.getItemtag().getTag().getName() + ")" : itemTagState.getItemtag().getTag().getName())).append("</title>");
			sb.append("        </g>\n");
		}

		if (itemState.getValidationTargetState() != null) {
			// The item is going to a state and ask a validation first
			sb.append("        <text x='14' y='").append(itemHeight - 23).append("' class='smallText'>").append(utilities.enc(messages.get("kanban_to"))).append(" ").append(utilities.enc(itemState.getValidationTargetState().getName())).append("</text>\n");
		}

		// We display the progress bar of the item
		int progressBarStartY = itemHeight - 18;
		// Calculation of the rate is based on the number of hours left to spend and costs
		// For management we section. If we do not have the right to see the actual cost
		// it is impossible to provide information on an earlier cost past
		TextUtilities textUtilities = new TextUtilities();
		if (canSeeActuals) {
			double elapsed = utilities.getTotalHoursOf(itemState.getItem());
			if (itemState.getEtc() > 0) {
				// There is an ETC to complete the job
				// Bottom line with progress bar
				double percentageElapsed = elapsed / (elapsed + itemState.getEtc());
				double progressWidth = percentageElapsed * 119;
				// Rectangle containing the information bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='darkgrey' stroke='black' stroke-width='1'>\n");
				sb.append("            <title>").append(utilities.enc(messages.get("kanban_completed"))).append(" ").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours_out_of"))).append(" ").append(textUtilities.getStringWithDecimals(elapsed + itemState.getEtc(), 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append(" (").append(textUtilities.getStringWithDecimals(percentageElapsed * 100.0, 1)).append(" %)</title>\n");
				sb.append("        </rect>\n");
				// A green background corresponding to what has actually been achieved
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='").append( Math.round(progressWidth)).append("' fill='lightgreen' stroke='black' stroke-width='1'/>\n");
				// Already spent time (on the left)
				sb.append("        <text x='9' y='").append(progressBarStartY).append("' dy='11' class='smallText'>").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append("</text>\n");
				// Pourcentage
				sb.append("        <text x='7' y='").append(progressBarStartY).append("' dx='126' dy='11' class='centeredSmallText'>").append(textUtilities.getStringWithDecimals(percentageElapsed * 100.0, 1)).append(" %</text>\n");
				// Remaining time (on the right)
				sb.append("        <text x='131' y='").append(progressBarStartY).append("' dy='11' class='rightSmallText'>").append(textUtilities.getStringWithDecimals(itemState.getEtc(), 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append("</text>\n");

			} // If ETC is defined

			else if (hadAtLeastOneETC(itemState)) {
				// There is no more ETC to end job. This is finished
				// Bottom line with progress bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='tomato' stroke='black' stroke-width='1'>\n");
				sb.append("            <title>").append(utilities.enc(messages.get("kanban_completed"))).append(" ").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append(" (100 %)</title>\n");
				sb.append("        </rect>\n");
				// Already spent time (on the left)
				sb.append("        <text x='9' y='").append(progressBarStartY).append("' dy='11' class='smallText' >").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append("</text>\n");
				// Pourcentage
				sb.append("        <text x='7' y='").append(progressBarStartY).append("' dx='126' dy='11' class='centeredSmallText'>100 %</text>\n");
			}

			else {
				// Never has ETC defined
				// Bottom line with progress bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='darkgrey' stroke='black' stroke-width='1'>\n");
				sb.append("            <title>").append(utilities.enc(messages.get("kanban_completed"))).append(" ").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append(" , ").append(utilities.enc(messages.get("kanban_never_defined_ETC"))).append("</title>\n");
				sb.append("        </rect>\n");
				// Already spent time (on the left)
				sb.append("        <text x='9' y='").append(progressBarStartY).append("' dy='11' class='smallText' >").append(textUtilities.getStringWithDecimals(elapsed, 1)).append(" ").append(utilities.enc(messages.get("kanban_hours"))).append("</text>\n");
			}
		}
		// If the graphical context does not have the right to see the effective cost of the job
		else {
			if (itemState.getEtc() > 0) {
				// There is an ETC to complete the job
				// Bottom line with progress bar

				// Rectangle containing the information bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='darkgrey' stroke='black' stroke-width='1'/>\n");
				// Remaining time
				sb.append("        <text x='7' y='").append(progressBarStartY).append("' dx='126' dy='11' class='centeredSmallText'>").append(textUtilities.getStringWithDecimals(itemState.getEtc(), 1)).append(" ").append(utilities.enc(messages.get("kanban_hours_left"))).append("</text>\n");

			}
			else if (hadAtLeastOneETC(itemState)) {
				// There is no more ETC to end job. This is finished
				// Bottom line with progress bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='tomato' stroke='black' stroke-width='1'/>\n");
				// Completed label
				sb.append("        <text x='7' y='").append(progressBarStartY).append("' dx='126' dy='11' class='centeredSmallText'>").append(utilities.enc(messages.get("kanban_completed"))).append("</text>\n");
			}
			else {
				// Never has ETC defined
				// Bottom line with progress bar
				sb.append("        <rect x='7' y='").append(progressBarStartY).append("' height='13' width='126' fill='darkgrey' stroke='black' stroke-width='1'>\n");
				sb.append("            <title>").append(utilities.enc(messages.get("kanban_never_defined_ETC"))).append("</title>\n");
				sb.append("        </rect>\n");
				// Unknown remaining time
				sb.append("        <text x='7' y='").append(progressBarStartY).append("' dx='126' dy='11' class='centeredSmallText'>").append(utilities.enc(messages.get("kanban_unknown_time_left"))).append("</text>\n");
			}
		}
	}

	/**
	 * Returns whether the job had an ETC.
	 * @param is item status
	 * @return whether the job had an ETC.
	 */
	private boolean hadAtLeastOneETC(ItemState is) {
		return (utilities.getMaxETCOf(is.getItem()) > 0);
	}

	/**
	 * @return mode implementation of external links 
	 */
	public String getExtLinkImpl() {
		return extLinkImpl;
	}

	/**
	 * Defines the mode implementation of external links. 
	 * @param extLinkImpl mode implementation of external links 
	 */
	public void setExtLinkImpl(String extLinkImpl) {
		this.extLinkImpl = extLinkImpl;
	}

	/**
	 * @see WhiteBoard#setMini(boolean)
	 */
	public void setMini(boolean mini) {
		this.mini = mini;
	}

	/**
	 * @return whether the generated SVG tag is the mini version or full-size
	 */
	public boolean isMini() {
		return mini;
	}

	@Remove
	@Destroy
	public void remove() {
	}
}
