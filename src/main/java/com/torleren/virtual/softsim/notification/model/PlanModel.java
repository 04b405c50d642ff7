/*
 * Describes a data plan: its id, its location id and name, the list of MCC strings it covers, and
 * a type code.
 */
package com.torleren.virtual.softsim.notification.model;

import java.util.List;

public class PlanModel {

    /**
     * Type codes for the type field; a plan whose type is never set keeps PLAN_TYPE_DAY.
     */
    public static final int PLAN_TYPE_DAY = 1;
    public static final int PLAN_TYPE_DATA = 2;
    public static final int PLAN_TYPE_DIRECTED_DATA = 3;

    private int id;

    private int locationId;

    private String locationName;

    /**
     * Utils.isInServiceArea compares each entry with the current MCC; the field may be null or
     * empty, and both give false there.
     */
    private List<String> mcc;

    private int type = PLAN_TYPE_DAY;

    public int getId() {
        return id;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public List<String> getMcc() {
        return mcc;
    }

    public int getType() {
        return type;
    }
}
