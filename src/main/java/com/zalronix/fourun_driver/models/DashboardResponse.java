/*
 * Gson-mapped holder for a dashboard reply. The "pending_orders", "delivered_orders" and
 * "refused_orders" JSON objects each fill an inner class that holds a count and a cod_amount, and
 * "calls" fills a single call count. Callers read the parsed values only through getters, and
 * nothing changes them after parsing.
 */
package com.zalronix.fourun_driver.models;

import com.google.gson.annotations.SerializedName;

public class DashboardResponse {

    /**
     * The JSON key is "pending_orders" though the field is named notDeliveredOrderData;
     * getPendingOrderData is its accessor.
     */
    @SerializedName("pending_orders")
    private PendingOrderData notDeliveredOrderData;

    @SerializedName("delivered_orders")
    private DeliveredOrderData deliveredOrderData;

    @SerializedName("refused_orders")
    private RefusedOrderData refusedOrderData;

    /**
     * Integer rather than int, so it stays null when the reply has no "calls" key, and unboxing it
     * without a check would throw.
     */
    @SerializedName("calls")
    private Integer numberOfCalls;

    public DeliveredOrderData getDeliveredOrderData() {
        return deliveredOrderData;
    }

    public PendingOrderData getPendingOrderData() {
        return notDeliveredOrderData;
    }

    public RefusedOrderData getRefusedOrderData(){
        return refusedOrderData;
    }

    public Integer getNumberOfCalls() {
        return numberOfCalls;
    }

    /**
     * All three inner classes share the same two keys and types, and a missing "count" or
     * "cod_amount" leaves 0.
     */
    public class PendingOrderData{

        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }

    }

    public class DeliveredOrderData{

        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }

    }

    public class RefusedOrderData{

        @SerializedName("count")
        private int count;

        @SerializedName("cod_amount")
        private float codAmount;

        public int getCount() {
            return count;
        }

        public float getCodAmount() {
            return codAmount;
        }

    }

}
