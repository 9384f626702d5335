/*
 * Holds one usage record for a plan: an identifier, the plan it belongs to, period and sync dates
 * kept as strings, and five numeric balances.
 */
package com.lanneno.tpgusage.model;

public class Usage {
    private String id;
    /**
     * Holds a plan identifier as a string; both tables in UsageContract have a plan_id text
     * column.
     */
    private String planId;
    /**
     * Dates are plain strings with no format checked here; the usage table also stores them as
     * TEXT.
     */
    private String startDate;
    private String endDate;
    private String syncDate;
    private Float depositBalance;
    private Float anyNetworkCap;
    private Float tpgCap;
    private Float freeDataCap;
    private Float internationalCap;

    /**
     * Every numeric field starts at -1.0f, the same value as Plan.PLAN_CAP_NA, so a field never
     * set through its setter reads as -1.0 rather than null.
     */
    public Usage() {
        depositBalance = -1.0f;
        anyNetworkCap = -1.0f;
        tpgCap = -1.0f;
        freeDataCap = -1.0f;
        internationalCap = -1.0f;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    public Float getDepositBalance() {
        return depositBalance;
    }

    /**
     * Passing null replaces the -1.0f default, after which the matching getter returns null.
     */
    public void setDepositBalance(Float depositBalance) {
        this.depositBalance = depositBalance;
    }

    public Float getAnyNetworkCap() {
        return anyNetworkCap;
    }

    public void setAnyNetworkCap(Float anyNetworkCap) {
        this.anyNetworkCap = anyNetworkCap;
    }

    public Float getTpgCap() {
        return tpgCap;
    }

    public void setTpgCap(Float tpgCap) {
        this.tpgCap = tpgCap;
    }

    public Float getFreeDataCap() {
        return freeDataCap;
    }

    public void setFreeDataCap(Float freeDataCap) {
        this.freeDataCap = freeDataCap;
    }

    public Float getInternationalCap() {
        return internationalCap;
    }

    public void setInternationalCap(Float internationalCap) {
        this.internationalCap = internationalCap;
    }
}
