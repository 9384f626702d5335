package com.lanneno.tpgusage.model;

import java.util.Calendar;

/**
 * One charge (billing period) of a plan, as listed on the plan's charge page.
 */
public class Charge {
    private String id;
    private Calendar startDate;
    private Calendar endDate;

    public Charge() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }
}
