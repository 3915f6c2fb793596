/*
 * Aggregates figures for one project: pending and completed item counts, hour totals for actuals,
 * remaining estimate and maximum estimate, and a cost. The derived values (total items, total
 * hours, remaining cost) are recomputed from the stored fields on every call. The Str getters
 * format hours with one decimal through one shared TextUtilities instance.
 */
package be.ixnevo.lean.vo;

import be.ixnevo.lean.entity.Project;
import be.ixnevo.lean.utils.TextUtilities;

public class ItemCount {

    /**
     * One static formatter shared by every instance; only the Str getters use it.
     */
    private final static TextUtilities textUtilities = new TextUtilities();

    private Project                    project;

    private long                       pending;

    private long                       completed;

    private double                     totalActuals;

    private double                     totalRemainingETC;

    private double                     totalMaxETC;

    private double                     cost;

    public ItemCount(Project project, long pending, long completed, double totalActuals, double totalRemainingETC, double totalMaxETC, double cost) {
        this.project = project;
        this.pending = pending;
        this.completed = completed;
        this.totalActuals = totalActuals;
        this.totalRemainingETC = totalRemainingETC;
        this.totalMaxETC = totalMaxETC;
        this.cost = cost;
    }

    public long getPending() {
        return pending;
    }

    public void setPending(long pending) {
        this.pending = pending;
    }

    public void setTotalActuals(double totalActuals) {
        this.totalActuals = totalActuals;
    }

    public void setTotalMaxETC(double totalMaxETC) {
        this.totalMaxETC = totalMaxETC;
    }

    public void setTotalRemainingETC(double totalRemainingETC) {
        this.totalRemainingETC = totalRemainingETC;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getCompleted() {
        return completed;
    }

    public long getTotalItems() {
        return pending + completed;
    }

    public double getTotalActuals() {
        return totalActuals;
    }

    public double getTotalRemainingETC() {
        return totalRemainingETC;
    }

    /**
     * Total hours means hours spent plus hours still to do; the max ETC is not included. Example:
     * 12.5 actuals and 7.5 remaining give 20.0.
     */
    public double getTotalHours() {
        return totalActuals + totalRemainingETC;
    }

    public double getTotalMaxETC() {
        return totalMaxETC;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Prices the remaining hours at the project's default hourly rate and ignores the stored cost
     * field. With no project it returns 0 instead of failing. Example: 8 remaining hours at a rate
     * of 50 give 400.
     */
    public double getRemainingETCCost() {
        if (project != null) {
            return totalRemainingETC * project.getDefaultWorkHourCost();
        }
        return 0;
    }

    public String getTotalActualsStr() {
        return textUtilities.getStringWithDecimals(totalActuals, 1);
    }

    public String getTotalRemainingETCStr() {
        return textUtilities.getStringWithDecimals(totalRemainingETC, 1);
    }

    /**
     * Formats the same sum that getTotalHours returns.
     */
    public String getTotalHoursStr() {
        return textUtilities.getStringWithDecimals(totalActuals + totalRemainingETC, 1);
    }

    public String getTotalMaxETCStr() {
        return textUtilities.getStringWithDecimals(totalMaxETC, 1);
    }
}
