/*
 * Small HTML fragments are fed straight to the three parsers to check the rules the sync depends
 * on: which charge links become charges, how money figures with thousands separators or without
 * decimals are read, and how a plan's service type yields the type and subtype the sync filters
 * on.
 */
package com.lanneno.tpgusage.service;

import static org.junit.Assert.assertEquals;

import com.lanneno.tpgusage.model.Charge;
import com.lanneno.tpgusage.model.Plan;
import com.lanneno.tpgusage.model.Usage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The parsers' rules that the sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void chargeLinksWithoutIdOrPeriodAreSkipped() {
        // Only the first link is kept: the second lacks the period text and the third has an empty
        // chg_id.
        List<Charge> charges = ChargeListParser.parse("<ul>"
                + "<li><a href='/usage?chg_id=7'>Charges for the period 2011-09-01 to 2011-09-30</a></li>"
                + "<li><a href='/usage?chg_id=8'>Charges of September</a></li>"
                + "<li><a href='/usage?chg_id='>Charges for the period 2011-10-01 to 2011-10-31</a></li>"
                + "</ul>");
        assertEquals(1, charges.size());
        assertEquals("7", charges.get(0).getId());
        assertEquals(Calendar.SEPTEMBER, charges.get(0).getStartDate().get(Calendar.MONTH));
        assertEquals(30, charges.get(0).getEndDate().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void moneyWithCommasAndMissingFigures() {
        Usage usage = CapSaverUsageParser.parse("<table><tr><td>Current deposit balance: $1,234.56"
                + "</td></tr></table><p>Usage</p><p>Cap remaining: $2,112.50 Free Data remaining: 640.00</p>");
        // The comma is dropped before parsing, so 1,234.56 reads as 1234.56.
        assertEquals(1234.56f, usage.getDepositBalance(), 0.001f);
        assertEquals(2112.5f, usage.getAnyNetworkCap(), 0.001f);
        assertEquals(640f, usage.getFreeDataCap(), 0.001f);

        // A figure without a decimal point, or missing, stays unknown (-1).
        usage = CapSaverUsageParser.parse("<table><tr><td>Current deposit balance: $12</td></tr></table>");
        assertEquals(-1f, usage.getDepositBalance(), 0f);
        assertEquals(-1f, usage.getFreeDataCap(), 0f);
    }

    @Test
    public void planTypeAfterColonGivesSubTypeWithCaps() {
        List<Plan> plans = PlanParser.parse("<form><table>"
                + "<tr><td>Plan ID</td><td>1</td></tr><tr><td>Phone Number</td><td>04</td></tr>"
                + "<tr><td>Service Type</td><td>Mobile: Cap Saver Executive</td></tr>"
                + "<tr><td>Status</td><td>ACTIVE</td></tr></table></form>");
        assertEquals(1, plans.size());
        // The text after the colon becomes the type, and getPlanSubTypeString maps it to the
        // Executive subtype; a type it does not match yields an empty subtype.
        assertEquals("Cap Saver Executive", plans.get(0).getType());
        assertEquals(true, plans.get(0).isActive());
        assertEquals(Plan.PLAN_CAPSAVER_EXECUTIVE, Plan.getPlanSubTypeString(plans.get(0).getType()));
        assertEquals("", Plan.getPlanSubTypeString("Talk & Text"));
    }
}
