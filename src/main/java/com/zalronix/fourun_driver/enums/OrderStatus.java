/*
 * Lists order states; getReasons treats REFUSED apart and all others as not delivered.
 */
package com.zalronix.fourun_driver.enums;

import java.io.Serializable;

public enum OrderStatus implements Serializable {
    LOADED,
    ASSIGNED,
    OUT_FOR_DELIVERY,
    DRIVING_TO_CUSTOMER,
    ARRIVED,
    DELIVERED,
    NOT_DELIVERED,
    REFUSED
}
