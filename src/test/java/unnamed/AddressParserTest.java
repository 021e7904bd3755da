/*
 * Checks that findDropoffAddress picks a drop-off address from lines of screen text. It joins a
 * street line with a following unit line and city/state/ZIP line. It prefers lines after delivery
 * wording over an earlier plain match, and falls back to a street followed by city and state. With
 * preferFull, a complete one-line address is returned as it is. Lines with no address give null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class AddressParserTest {

    private static String find(boolean preferFull, String... lines) {
        return AddressParser.findDropoffAddress(Arrays.asList(lines), preferFull);
    }

    @Test
    public void streetOverCityZipLine() {
        assertEquals("12 Oak St, Austin, TX 78701",
                find(false, "Deliver to", "12 Oak St", "Austin, TX 78701"));
    }

    @Test
    public void oneCommaFreeLineGivesTheStreetOnce() {
        // A single comma-free line is split once, so the street is not repeated.
        assertEquals("123 Main St, Austin TX 78701", find(false, "Deliver to", "123 Main St Austin TX 78701"));
    }

    @Test
    public void deliveryWordingBeatsEarlierPlainMatch() {
        assertEquals("9 Elm Ave, Dallas, TX 75201",
                find(false, "Pickup", "5 Pine Rd", "Austin, TX 78701",
                        "Drop off at", "9 Elm Ave", "Dallas, TX 75201"));
        assertEquals("5 Pine Rd, Austin, TX 78701",
                find(false, "5 Pine Rd", "Austin, TX 78701", "9 Elm Ave", "Dallas, TX 75201"));
    }

    @Test
    public void unitLineIsJoinedOnce() {
        assertEquals("12 Oak St Apt 4B, Austin, TX 78701",
                find(false, "12 Oak St", "Apt 4B", "Austin, TX 78701"));
        // A unit line that repeats the street's unit, in any case, is not added again.
        assertEquals("12 Oak St Apt 4B, Austin, TX 78701",
                find(false, "12 Oak St Apt 4B", "apt 4b", "Austin, TX 78701"));
    }

    @Test
    public void streetFollowedByCityStateIsTheLastResort() {
        assertEquals("12 Oak St, Austin, TX", find(false, "Customer", "12 Oak St", "Austin, TX"));
    }

    @Test
    public void fullOneLineAddressWhenPreferred() {
        // The first line has a ZIP but no street, so the full second line is returned unchanged.
        assertEquals("123 Main St Austin TX 78701",
                find(true, "12 mins away 78701", "123 Main St Austin TX 78701"));
    }

    @Test
    public void linesWithoutAnAddressGiveNull() {
        assertNull(find(true, "Deliver to", "3 items", "12 mins away"));
        // An empty list also gives null.
        assertNull(find(false));
    }
}
