/*
 * Models a phone plan record and turns a free-text plan name into a plan family, a subtype keyword
 * and then fixed call, on-net call and data allowances. getPlanType picks the family by substring;
 * getPlanSubTypeString uses that family to choose which keyword list to scan. The keyword it
 * returns is a key into the shared map from getCommonCapMap. Instances only hold four string
 * fields set through setters, while the map and the lookup helpers are static.
 */
package com.lanneno.tpgusage.model;

import java.util.HashMap;
import java.util.Map;

public class Plan {

    /**
     * Result of getPlanType; PLAN_UNKNOWN is returned whenever neither family keyword occurs in
     * the name.
     */
    public enum PLAN_TYPE {
        PLAN_CAPSAVER,
        PLAN_TALKTEXT,
        PLAN_UNKNOWN
    }

    /**
     * Allowance triple for one subtype. The fields are boxed Float, so an instance built elsewhere
     * may hold null, but every entry in getCommonCapMap uses PLAN_CAP_NA instead of null.
     */
    public static class PlanCommonCap{
        private Float call;
        private Float tpgCall;  // Talk & Text only
        private Float data;

        public PlanCommonCap (Float call, Float tpgCall, Float data) {
            this.call = call;
            this.tpgCall = tpgCall;
            this.data = data;
        }

        public Float getCall() {
            return call;
        }

        public void setCall(Float call) {
            this.call = call;
        }

        public Float getTpgCall() {
            return tpgCall;
        }

        public void setTpgCall(Float tpgCall) {
            this.tpgCall = tpgCall;
        }

        public Float getData() {
            return data;
        }

        public void setData(Float data) {
            this.data = data;
        }
    }


    // Plan types
    public static final String PLAN_CAP_SAVER_MAIN = "cap saver";
    /**
     * Every keyword is lower case because both lookup helpers lowercase the input before calling
     * contains; a keyword containing capitals would never match.
     */
    public static final String PLAN_TALKTEXT_MAIN = "talk & text";
    public static final String PLAN_TALKTEXT_LIGHT = "light";
    public static final String PLAN_TALKTEXT_MEDIUM = "medium";
    public static final String PLAN_TALKTEXT_HEAVY = "heavy";
    public static final String PLAN_CAPSAVER_49 = "49";
    public static final String PLAN_CAPSAVER_79 = "79";
    public static final String PLAN_CAPSAVER_STARTER = "starter";
    public static final String PLAN_CAPSAVER_BASIC = "basic";
    public static final String PLAN_CAPSAVER_PREMIUM = "premium";
    public static final String PLAN_CAPSAVER_EXECUTIVE = "executive";

    static final String STATUS_ACTIVE = "active";
    /**
     * Marks an allowance that does not apply to a subtype, for example the on-net call cap of
     * every Cap Saver entry and the data cap of starter.
     */
    public final static Float PLAN_CAP_NA = -1.0f;

    private String id;
    private String type;
    private String phoneNumber;
    private String status;

    /**
     * Filled on the first getCommonCapMap call and never rebuilt; the map is mutable, so any
     * change made through the returned reference is seen by every later caller.
     */
    static Map<String, PlanCommonCap> mMapCommonCap = null;

    public Plan() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Compares case-insensitively, so "Active" and "ACTIVE" both count; a plan whose status was
     * never set throws NullPointerException here.
     */
    public boolean isActive() {
        return status.equalsIgnoreCase(STATUS_ACTIVE);
    }

    /**
     * Joins all four fields into one line; unset fields print as null.
     */
    public String dump() {
        return "id=" + id + " type=" + type + " number=" + phoneNumber + " status=" + status;
    }

    /**
     * Builds the map on the first call and returns that same instance afterwards. Keys are the
     * strings getPlanSubTypeString returns, and the three numbers are call, on-net call and data,
     * in PlanCommonCap constructor order.
     */
    public static Map<String, PlanCommonCap> getCommonCapMap() {
        if (mMapCommonCap == null) {
            mMapCommonCap = new HashMap<String, PlanCommonCap>();
            mMapCommonCap.put(Plan.PLAN_TALKTEXT_LIGHT, new PlanCommonCap(125.0f, 125.0f, 250.0f));
            mMapCommonCap.put(Plan.PLAN_TALKTEXT_MEDIUM, new PlanCommonCap(330.0f, 370.0f, 1000.0f));
            mMapCommonCap.put(Plan.PLAN_TALKTEXT_HEAVY, new PlanCommonCap(600.0f, 400.0f, 2000.0f));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_49, new PlanCommonCap(300.0f, PLAN_CAP_NA, 1000.0f));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_STARTER, new PlanCommonCap(50.0f, PLAN_CAP_NA, PLAN_CAP_NA));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_BASIC, new PlanCommonCap(150.0f, PLAN_CAP_NA, 1000.0f));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_79, new PlanCommonCap(550.0f, PLAN_CAP_NA, 2000.0f));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_PREMIUM, new PlanCommonCap(1000.0f, PLAN_CAP_NA, 500.0f));
            mMapCommonCap.put(Plan.PLAN_CAPSAVER_EXECUTIVE, new PlanCommonCap(2000.0f, PLAN_CAP_NA, 2000.0f));
        }
        return mMapCommonCap;
    }

    /**
     * Lowercases the name and tests the Cap Saver keyword before the Talk & Text one, so a name
     * containing both is classed as Cap Saver. For example, "Talk & Text Medium" becomes "talk &
     * text medium", fails the first test and yields PLAN_TALKTEXT. A null name throws
     * NullPointerException.
     */
    public static PLAN_TYPE getPlanType(String strPlanType) {
        PLAN_TYPE   planType = PLAN_TYPE.PLAN_UNKNOWN;
        String  strPlan = strPlanType.toLowerCase();

        if (strPlan.contains(Plan.PLAN_CAP_SAVER_MAIN)) {
            planType = PLAN_TYPE.PLAN_CAPSAVER;
        } else if (strPlan.contains(Plan.PLAN_TALKTEXT_MAIN)) {
            planType = PLAN_TYPE.PLAN_TALKTEXT;
        }

        return planType;
    }

    /**
     * Returns the first keyword of the detected family found in the lowercased name. For an
     * unknown family or no keyword it returns an empty string, which is not a key of
     * getCommonCapMap, so a map lookup with it returns null.
     */
    public static String getPlanSubTypeString(String strPlanType) {
        String  subType = "";
        PLAN_TYPE plan = getPlanType(strPlanType);
        String  strPlan = strPlanType.toLowerCase();
        if (plan == PLAN_TYPE.PLAN_CAPSAVER) {
            // Matching is by substring, so the order of tests decides: "Cap Saver 49" yields "49",
            // and any Cap Saver name containing "49" yields "49" even if a later keyword such as
            // "premium" also appears.
            if (strPlan.contains(Plan.PLAN_CAPSAVER_49)) {
                subType = Plan.PLAN_CAPSAVER_49;
            } else if (strPlan.contains(Plan.PLAN_CAPSAVER_STARTER)) {
                subType = Plan.PLAN_CAPSAVER_STARTER;
            } else if (strPlan.contains(Plan.PLAN_CAPSAVER_BASIC)) {
                subType = Plan.PLAN_CAPSAVER_BASIC;
            } else if (strPlan.contains(Plan.PLAN_CAPSAVER_79)) {
                subType = Plan.PLAN_CAPSAVER_79;
            } else if (strPlan.contains(Plan.PLAN_CAPSAVER_PREMIUM)) {
                subType = Plan.PLAN_CAPSAVER_PREMIUM;
            } else if (strPlan.contains(Plan.PLAN_CAPSAVER_EXECUTIVE)) {
                subType = Plan.PLAN_CAPSAVER_EXECUTIVE;
            }
        } else if (plan == PLAN_TYPE.PLAN_TALKTEXT) {
            if (strPlan.contains(Plan.PLAN_TALKTEXT_LIGHT)) {
                subType = Plan.PLAN_TALKTEXT_LIGHT;
            } else if (strPlan.contains(Plan.PLAN_TALKTEXT_MEDIUM)) {
                subType = Plan.PLAN_TALKTEXT_MEDIUM;
            } else if (strPlan.contains(Plan.PLAN_TALKTEXT_HEAVY)) {
                subType = Plan.PLAN_TALKTEXT_HEAVY;
            }
        }

        return subType;
    }
}
