/*
 * Writes trip rows as CSV and totals such rows for a two-line report. formatCsvRow's column order
 * (date, start, end, type, quoted locations, miles, earnings) is what sumTrips relies on when it
 * reads field 5 as miles and field 6 as earnings. formatSummary then renders the three-element
 * array that sumTrips returns.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Trip record with helpers for summary text, CSV rows and CSV totals.
 */
public final class TripSummary {

  /**
   * Group 1 holds 1 to 4 digits after "$" and an optional space, plus optional two-digit cents.
   */
  public static final Pattern DOLLAR_PATTERN = Pattern.compile("\\$\\s?(\\d{1,4}(?:\\.\\d{2})?)");

  public String type;
  public boolean active;
  public boolean paid;
  public long startTime;
  public long endTime;
  public double distanceMiles;
  public double earnings;
  public double rate;
  public double energyKwh;
  public String startLocation;
  public String endLocation;
  public String note;

  /** Live mileage state of the accessibility service: the gig app, the last GPS fix and the delivery under way. */
  public String appName;
  public double lastLat;
  public double lastLon;
  public String destination;
  public String offerPay;
  public String pay;
  public boolean justDelivered;
  public boolean delivering;
  public long lastDeliveryEnd;
  public long deliveryStart;
  public double betweenMiles;
  public double deliveryMiles;

  /** Formats {milesTotal, earningsTotal, orderCount} sums as a two-line summary. */
  public static String formatSummary(double[] sums, boolean isChinese) {
    double totalMiles = sums[0];
    // At 250 Wh per mile, 100 mi is 25 kWh; $50 earned then prints $0.50 per mile and $2.00 per
    // kWh.
    double totalEnergy = totalMiles * 250 / 1000; // est kWh
    // A zero mileage total prints "-" instead of dividing by zero.
    String perMile = totalMiles > 0 ? String.format(Locale.US, "$%.2f", sums[1] / totalMiles) : "-";
    String perKwh = totalEnergy > 0 ? String.format(Locale.US, "$%.2f", sums[1] / totalEnergy) : "-";
    return String.format(Locale.US,
        isChinese ? "%.0f 单，%.1f 英里，收入 $%.2f\n每英里 %s，每度电(估算) %s"
            : "%.0f orders, %.1f mi, $%.2f earned\nPer mile %s, per kWh (est.) %s",
        sums[2], sums[0], sums[1], perMile, perKwh);
  }

  public static String formatCsvRow(long startTime, long endTime, String type, String locations, double miles, String earnings) {
    // Inner double quotes become single quotes so the quoted locations field stays one column.
    return csvDate(startTime) + "," + csvTime(startTime) + "," + csvTime(endTime) + ","
         + type + ",\"" + locations.replace("\"", "'") + "\"," + String.format(Locale.US, "%.1f", miles)
         + "," + earnings;
  }

  private static String csvDate(long millis) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
  }

  private static String csvTime(long millis) {
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
  }

  /** @return {milesTotal, earningsTotal, countOfRowsWithEarnings} for lines matching prefix (or all if null) */
  public static double[] sumTrips(List lines, String prefix) {
    double[] sums = {0, 0, 0};
    for (String line : (List<String>) lines) {
      if (line.isEmpty()) continue;
      if (line.startsWith("Date") || (prefix != null && !line.startsWith(prefix))) continue;
      // Splits only on commas followed by an even number of quotes, so a quoted "A, B" stays one
      // field and the miles and earnings columns keep indices 5 and 6.
      String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
      if (fields.length < 6) continue;
      double miles = Double.parseDouble(fields[5]);
      sums[0] += miles;
      double earnings = 0;
      // String.split drops trailing empty fields, so a row ending in a comma adds miles but no
      // earnings and no count.
      if (fields.length > 6 && !fields[6].isEmpty()) { earnings = Double.parseDouble(fields[6]); sums[1] += earnings; sums[2]++; }
    }
    return sums;
  }
}
