/*
 * Holds one order's data, read only through getters: its id, its data plan, start and end times as
 * longs, and the number of purchased days.
 */
package com.torleren.virtual.softsim.notification.model;

public class OrderModel {

    private long endDate;
    private PlanModel dataPlan;
    private int orderId;
    private long startDate;
    private int purchasedDays;

    public PlanModel getDataPlan() {
        return dataPlan;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getPurchasedDays() {
        return purchasedDays;
    }

    public long getStartDate() {
        return startDate;
    }

}
