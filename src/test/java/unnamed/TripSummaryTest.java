/*
 * Builds CSV rows with formatCsvRow and mixes them with a header and a blank line. It checks the
 * [miles, earnings, orders] totals from sumTrips, with and without a date filter, and the text
 * formatSummary makes of them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TripSummaryTest {

    @Test
    public void csvRowsAreSummedAndSummarised() {
        String delivery = TripSummary.formatCsvRow(0L, 3_600_000L, "delivery",
                "Main Plaza, \"Joe's\" Cafe", 4.25, "7.50");
        String between = TripSummary.formatCsvRow(3 * 86_400_000L, 3 * 86_400_000L + 60_000L, "between", "A", 1.0, "");
        List<String> rows = Arrays.asList("Date,Start,End,Type,Locations,Miles,Earnings",
                delivery, between, "");
        assertEquals(7, delivery.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)").length);

        // Miles 4.25 is written as 4.3, so 4.3 + 1.0 = 5.3; the blank earnings add 0, and only the
        // delivery row counts as an order.
        assertArrayEquals(new double[]{5.3, 7.5, 1}, TripSummary.sumTrips(rows, null), 1e-9);
        // The first 10 characters are the delivery row's date; the other row is 3 days later, so
        // it drops out.
        double[] onlyDeliveries = TripSummary.sumTrips(rows, delivery.substring(0, 10));
        assertArrayEquals(new double[]{4.3, 7.5, 1}, onlyDeliveries, 1e-9);

        assertEquals("1 orders, 5.3 mi, $7.50 earned\nPer mile $1.42, per kWh (est.) $5.66",
                TripSummary.formatSummary(TripSummary.sumTrips(rows, null), false));
        // With zero miles, the per-mile and per-kWh values print as "-".
        assertEquals("0 单，0.0 英里，收入 $0.00\n每英里 -，每度电(估算) -",
                TripSummary.formatSummary(new double[]{0, 0, 0}, true));
    }
}
