/*
 * Pulls a street address out of a list of text lines, such as screen text split into rows.
 * findDropoffAddress can first take a whole line that already looks like a complete address ending
 * in a ZIP. Otherwise it finds a city/ZIP or Canadian postal line and walks up to three lines back
 * for a street with parseAddressLine. It then attaches a neighbouring unit line from findUnitLine
 * and joins the parts with joinAddress. A match near delivery wording beats the first plain match,
 * and a street followed by a "City, ST" line is the last resort. All shared state is the static
 * patterns and stop words, so the methods hold no state between calls.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AddressParser {

    /**
     * A house number, up to 40 non-comma characters taken lazily, a street-type word, an optional
     * compass direction, then an optional unit such as "Apt 4B" or "#12". It is case-insensitive,
     * so "12 main st" also matches.
     */
    public static final Pattern streetPattern = Pattern
            .compile("\\d+[^,\\n]{0,40}?\\b(?:St|Street|Ave|Avenue|Blvd|Boulevard|"
                    + "Rd|Road|Dr|Drive|Ln|Lane|Ct|Court|Pl|Place|Pkwy|Parkway|"
                    + "Hwy|Highway|Ter|Terrace|Cir|Circle|Trl|Trail|Sq|Square|"
                    + "Loop|Pike|Plz|Plaza|Row|Walk|Path|Aly|Alley|Expy|Fwy)"
                    + "\\b(?:\\s+(?:[NSEW]|North|South|East|West)\\b)?"
                    + "(?:[ ,]+(?:(?:Apt|Apartment|Unit|Ste|Suite|Floor|Room|Bldg)"
                    + "\\b\\.?\\s*#?\\s*[\\w\\-]+|#\\s*[\\w\\-]+))?",
                    Pattern.CASE_INSENSITIVE);
    /**
     * A place name, then either a comma with an optional two-capital state or a space-separated
     * state, then a 5-digit ZIP with an optional +4, as in "Austin, TX 78701" or "Austin TX
     * 78701-1234".
     */
    public static final Pattern usZipPattern = Pattern
            .compile("[A-Za-z][A-Za-z .'\\-]*(?:,\\s*(?:[A-Z]{2}\\s+)?|\\s+[A-Z]{2}\\s+)\\d{5}(?:-\\d{4})?");
    public static final Pattern caPostalPattern = Pattern
            .compile("[A-Za-z][A-Za-z .'\\-]*,\\s*(?:[A-Z]{2}\\s+)?[A-Z]\\d[A-Z]\\s?\\d[A-Z]\\d");
    public static final Pattern cityStatePattern = Pattern
            .compile("^[A-Za-z][A-Za-z .'\\-]{2,30},\\s*[A-Z]{2}$");
    public static final Pattern unitPattern = Pattern
            .compile("^(?:(?:Apt|Apartment|Unit|Ste|Suite|Floor|Room|Bldg)\\b\\.?\\s*#?\\s*[\\w\\-]+|#\\s*[\\w\\-]+)$",
                    Pattern.CASE_INSENSITIVE);
    public static final Pattern houseNumberPattern = Pattern
            .compile("^\\d{1,6}[A-Za-z]?\\s+[^,\\n]{2,40}$");
    /**
     * Words are compared after lowercasing and stripping everything but letters and %. A line
     * holding any of them is treated as interface text such as "12 mins away" rather than an
     * address.
     */
    public static final List<String> stopWords = Arrays.asList(
            "item", "items", "min", "mins", "minute", "minutes", "away", "order",
            "orders", "photo", "photos", "review", "reviews", "rating", "ratings",
            "mile", "miles", "mi", "km", "hr", "hrs", "hour", "hours", "people",
            "left", "new", "off", "%");
    /**
     * The Chinese alternatives let the same delivery and customer wording be found on
     * Chinese-language text.
     */
    public static final Pattern dropoffKeywordPattern = Pattern.compile(
            "deliver|drop ?off|dropoff|customer|送达|收货|客户",
            Pattern.CASE_INSENSITIVE);
    /**
     * The whole line must be a house number, at least four more characters, whitespace and a ZIP,
     * as in "123 Main St Austin TX 78701".
     */
    public static final Pattern fullAddressPattern = Pattern
            .compile("^\\d{1,6}[A-Za-z]?\\s+\\S.{3,80}?\\s+\\d{5}(?:-\\d{4})?$");

    /**
     * find is used, so the match can start mid-line. The US form is tried before the Canadian one,
     * and null means neither was present.
     */
    public static String extractAddress(String line) {
        Matcher matcher = usZipPattern.matcher(line);
        if (matcher.find()) return matcher.group().trim();
        matcher = caPostalPattern.matcher(line);
        if (matcher.find()) return matcher.group().trim();
        return null;
    }

    public static String findDropoffAddress(List<String> lines, boolean preferFullAddress) {
        if (preferFullAddress) {
            Iterator<String> it = lines.iterator();
            nextLine:
            while (it.hasNext()) {
                String line = it.next().trim();
                if (!fullAddressPattern.matcher(line).matches()) continue;
                // One stop word rejects the whole line and resumes the outer loop with the next
                // line.
                for (String s : line.split("\\s+")) {
                    String word = s.toLowerCase().replaceAll("[^a-z%]", "");
                    if (stopWords.contains(word)) continue nextLine;
                }
                return line;
            }
        }

        String fallbackAddress = null;

        for (int i = 0; i < lines.size(); i++) {
            String zipMatch = extractAddress(lines.get(i));
            if (zipMatch == null) continue;

            // j runs from the ZIP line itself up to three lines above it, so distance goes 0 to 3.
            for (int j = i; j >= 0; j--) {
                int distance = i - j;
                if (distance > 3) break;

                String start = parseAddressLine(distance, lines.get(j));
                if (start == null) continue;

                String address;
                if (i == j) {
                    // On a single-line address the tail runs from where the ZIP match begins, or
                    // from the street's end when that match takes in the street's words, to the
                    // end of that line.
                    String line = lines.get(j);
                    int from = Math.max(line.indexOf(zipMatch), line.indexOf(start) + start.length());
                    String tail = line.substring(from).trim();
                    String unit = findUnitLine(j, lines);
                    address = joinAddress(start, unit, tail);
                } else {
                    String unit = findUnitLine(j, lines);
                    address = joinAddress(start, unit, zipMatch);
                }

                // Looks at the street's line and up to four lines above it. The first address with
                // delivery wording there is returned at once.
                for (int k = j; k >= 0 && j - k <= 4; k--) {
                    if (dropoffKeywordPattern.matcher(lines.get(k)).find()) {
                        return address;
                    }
                }

                // Only the first plain address is kept as a fallback. The break stops the backward
                // scan after the first street found for this ZIP line.
                if (fallbackAddress == null) fallbackAddress = address;
                break;
            }
        }

        if (fallbackAddress != null) return fallbackAddress;

        for (int i = 0; i < lines.size(); i++) {
            // Distance 1 is passed so that the three-word minimum for far lines does not apply
            // here.
            String start = parseAddressLine(1, lines.get(i));
            if (start == null) continue;
            for (int j = i + 1; j < lines.size() && j - i <= 2; j++) {
                String line = lines.get(j).trim();
                // The next two lines are checked for a 3 to 31 character city, a comma and a
                // two-capital state, such as "Austin, TX".
                if (cityStatePattern.matcher(line).matches()) {
                    String unit = findUnitLine(i, lines);
                    return joinAddress(start, unit, lines.get(j).trim());
                }
            }
        }

        return null;
    }

    /**
     * The unit is skipped when the street already contains it, ignoring case. For example, street
     * "12 Oak Ave Apt 3" with unit "apt 3" stays unchanged, and the tail is then joined after ",
     * ".
     */
    public static String joinAddress(String street, String unitLine, String tail) {
        String head = street;
        if (unitLine != null && !street.toLowerCase().contains(unitLine.toLowerCase())) {
            head = DigitJoiner.join(street, " ", unitLine);
        }
        return DigitJoiner.join(head, ", ", tail);
    }

    /**
     * A street-pattern match anywhere in the line wins. Otherwise the whole comma-free line must
     * start with a house number and carry no ZIP and no stop word. Lines more than one line from
     * the ZIP also need three words, so "42 Elm" at distance 2 returns null.
     */
    public static String parseAddressLine(int distance, String line) {
        String s = line.trim();
        Matcher m = streetPattern.matcher(s);
        if (m.find()) return m.group().trim();

        if (!houseNumberPattern.matcher(s).matches()) return null;
        if (extractAddress(s) != null) return null;
        String[] words = s.split("\\s+");
        for (String w : words) {
            String clean = w.toLowerCase().replaceAll("[^a-z%]", "");
            if (stopWords.contains(clean)) return null;
        }
        if (distance > 1 && words.length < 3) return null;
        return s;
    }

    public static String findUnitLine(int index, List<String> lines) {
        // The line below is tried before the line above. Only a line that is entirely a unit
        // designation counts.
        for (int candidate : new int[]{index + 1, index - 1}) {
            if (candidate < 0 || candidate >= lines.size()) continue;
            String s = lines.get(candidate).trim();
            if (unitPattern.matcher(s).matches()) return s;
        }
        return null;
    }
}
