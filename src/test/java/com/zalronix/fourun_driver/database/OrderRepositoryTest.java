/*
 * Checks OrderRepository's status filters and barcode lookups on a table holding two orders for
 * every OrderStatus. Each barcode is the status name plus -A or -B. The barcodes helper sorts each
 * result, so the comparisons do not depend on the order the repository returns.
 */
package com.zalronix.fourun_driver.database;

import com.zalronix.fourun_driver.AppTestSupport;
import com.zalronix.fourun_driver.database.Repositories.OrderRepository;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OrderRepositoryTest extends AppTestSupport {

    private static List<String> barcodes(List<OrderModel> orders) {
        List<String> barcodes = new ArrayList<>();
        for (OrderModel order : orders) {
            barcodes.add(order.getBarcode());
        }
        java.util.Collections.sort(barcodes);
        return barcodes;
    }

    @Test
    public void statusFiltersAndBarcodeSearch() {
        OrderRepository repository = new OrderRepository(app);
        int id = 1;
        // Ids run from 1 upward across all statuses, so each createOrUpdate call gets an id not
        // used before.
        for (OrderStatus status : OrderStatus.values()) {
            for (String suffix : new String[]{"A", "B"}) {
                OrderModel order = new OrderModel();
                order.setId(id++);
                order.setBarcode(status.name() + "-" + suffix);
                order.setStatus(status);
                repository.createOrUpdate(order);
            }
        }
        // Assigned and non-confirmed orders must be the same set.
        assertEquals(barcodes(repository.getAssignedOrders()), barcodes(repository.getNonConfirmedOrders()));
        assertEquals(java.util.Arrays.asList("ASSIGNED-A", "ASSIGNED-B"), barcodes(repository.getNonConfirmedOrders()));
        // In-vehicle covers four statuses, not delivered among them, and leaves out at least
        // assigned, delivered and refused.
        assertEquals(java.util.Arrays.asList("ARRIVED-A", "ARRIVED-B", "DRIVING_TO_CUSTOMER-A", "DRIVING_TO_CUSTOMER-B",
                "NOT_DELIVERED-A", "NOT_DELIVERED-B", "OUT_FOR_DELIVERY-A", "OUT_FOR_DELIVERY-B"), barcodes(repository.getInVehicleOrders()));
        assertEquals(java.util.Arrays.asList("DELIVERED-A", "DELIVERED-B"), barcodes(repository.getDeliveredOrders()));
        assertEquals(java.util.Arrays.asList("REFUSED-A", "REFUSED-B"), barcodes(repository.getRefusedOrders()));
        assertEquals(java.util.Arrays.asList("NOT_DELIVERED-A", "NOT_DELIVERED-B"), barcodes(repository.getNotDeliveredOrders()));
        // A search argument matches anywhere in the barcode, so -B picks ASSIGNED-B out of the
        // non-confirmed orders.
        assertEquals(java.util.Arrays.asList("ASSIGNED-B"), barcodes(repository.getNonConfirmedOrders("-B")));
        // ED-A also occurs in DELIVERED-A; only REFUSED-A comes back because the search stays
        // within refused orders.
        assertEquals(java.util.Arrays.asList("REFUSED-A"), barcodes(repository.getRefusedOrders("ED-A")));
        // d-b matches NOT_DELIVERED-B, so the search ignores case.
        assertEquals(java.util.Arrays.asList("NOT_DELIVERED-B"), barcodes(repository.getNotDeliveredOrders("d-b")));
        assertEquals("DELIVERED-A", repository.getByBarCode("DELIVERED-A").getBarcode());
        // Lookup by barcode needs the whole barcode: the prefix DELIVERED finds nothing.
        assertNull(repository.getByBarCode("DELIVERED"));
    }
}
