/*
 * Tests Helper's static rules against fixed inputs: great-circle distance, the ETA and distance
 * strings handed to a callback, the previous-day check, parsing and formatting of day-first dates,
 * and sending an order status update. The distance and date checks read their results right after
 * each call, with no waiting. The status test uses app, signIn, waitFor and served, all inherited
 * from AppTestSupport, and polls until the request is seen. Expected instants are built with
 * Calendar in the default zone, except for the GMT case.
 */
package com.zalronix.fourun_driver.utilities;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderVolleyModel;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.UserModel;

import org.junit.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelperRulesTest extends AppTestSupport {

    @Test
    public void distanceAndEstimatedTime() {
        // 111.19 is one degree of latitude on a sphere of radius 6371 km (6371 × π / 180), checked
        // to within 0.01.
        assertEquals(111.19, Helper.Haversine(24.0, 46.0, 25.0, 46.0), 0.01);
        UserModel driver = new UserModel();
        driver.setLatitude(24.0);
        driver.setLongitude(46.0);
        OrderModel near = new OrderModel();
        near.setLatitude(24.1);
        near.setLongitude(46.0);
        // The callback fills this array, and the assertions read it right after getETA, so they
        // pass only if the callback has run before getETA returns.
        String[] result = new String[2];
        Helper.getETA(app, driver, near, (eta, distance) -> {
            result[0] = eta;
            result[1] = distance;
        });
        assertEquals("20 min", result[0]);
        assertEquals("13 km", result[1]);
        // A full degree north, about 111 km away, which the expected text gives in hours rather
        // than minutes.
        OrderModel far = new OrderModel();
        far.setLatitude(25.0);
        far.setLongitude(46.0);
        Helper.getETA(app, driver, far, (eta, distance) -> result[0] = eta);
        assertEquals("3.5 hours", result[0]);
    }

    @Test
    public void dayRules() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Calendar.add rolls over the month and year, so this is yesterday even on the first of a
        // month or year.
        assertTrue(Helper.isPreviousDay(yesterday.getTimeInMillis()));
        assertFalse(Helper.isPreviousDay(System.currentTimeMillis()));
        Calendar lastYearsEnd = Calendar.getInstance();
        // This keeps today's time of day; unless today is January 1 it lies more than a day back,
        // so the assertion expects true for any earlier day, not only yesterday.
        lastYearsEnd.set(lastYearsEnd.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        assertTrue(Helper.isPreviousDay(lastYearsEnd.getTimeInMillis()));

        assertEquals(0, Helper.timeMilliseconds(null));
        assertEquals(0, Helper.timeMilliseconds("not a date"));
        Calendar day = Calendar.getInstance();
        // clear() zeroes every time field, so the date below is local midnight, the instant the
        // day-first string "05/03/2026" must parse to.
        day.clear();
        day.set(2026, Calendar.MARCH, 5);
        assertEquals(day.getTimeInMillis(), Helper.timeMilliseconds("05/03/2026"));
        assertEquals("05/03/2026", Helper.dateFormat(day.getTimeInMillis()));

        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.clear();
        gmt.set(2026, Calendar.MARCH, 5, 9, 5, 7);
        // The expected text pads minutes and seconds but not the hour, while the local-time
        // variant below pads none of them.
        assertEquals("05/03/2026 9:05:07", Helper.mobileDateFormatInGMT(gmt.getTimeInMillis()));
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 5);
        day.set(Calendar.SECOND, 7);
        assertEquals("05/03/2026 9:5:7", Helper.mobileDateFormat(day.getTimeInMillis()));
    }

    @Test
    public void statusUpdateThatFailsBeforeSendingLeavesTheNextOneFree() throws Exception {
        OrderVolleyModel update = new OrderVolleyModel();
        update.setOrderId(103);
        update.setStatus(OrderStatus.DRIVING_TO_CUSTOMER);
        // The same update is sent twice, first before signIn and then after it.
        Helper.updateOrderStatus(app, null, Collections.singletonList(update), null);
        signIn("driver", "secret");
        Helper.updateOrderStatus(app, null, Collections.singletonList(update), null);
        // Passes once served reports one update_order_status request, so the first, signed-out
        // call must not block the second.
        waitFor(() -> served("update_order_status", 1));
    }
}
