/*
 * Exercises a voice-command parser through static calls: parseCommand turns an utterance into a
 * command key or null, normalizeTemperature rewrites spoken numbers as digits, and setWakeName
 * adds an owner name to the static vehicleNames list. Input is covered in English, Chinese and
 * Spanish. The wake name is static state shared by every test, so it must be reset after each one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.CarVoiceParser.normalizeTemperature;
import static unnamed.CarVoiceParser.parseCommand;

import org.junit.After;
import org.junit.Test;

public class CarVoiceParserTest {

    /**
     * Runs after every test so an owner name set in one test cannot make a later test's utterance
     * match.
     */
    @After
    public void clearName() {
        CarVoiceParser.setWakeName("");
    }

    @Test
    public void commandsInEachLanguage() {
        // The default wake name is matched case-insensitively, may be followed by a comma, and
        // needs no spaces around it, as the Chinese line shows.
        assertEquals("trunk", parseCommand("tesla open the trunk"));
        assertEquals("trunk", parseCommand("特斯拉打开后备箱"));
        assertEquals("trunk", parseCommand("Tesla, abre el maletero"));
        assertEquals("trunk_close", parseCommand("特斯拉 关闭 后备箱"));
        assertEquals("lock", parseCommand("tesla lock"));
        assertEquals("unlock", parseCommand("tesla unlock the car"));
        assertEquals("close_all", parseCommand("tesla close everything"));
        // The wake name may also come last, after the command words.
        assertEquals("close_lock", parseCommand("close everything and lock tesla"));
        assertEquals("remote_start", parseCommand("tesla start the car"));
        assertEquals("status", parseCommand("tesla status"));
        // A recognised name followed by words that map to no command yields null rather than a
        // guess.
        assertNull(parseCommand("tesla confirm"));
        // An off word before or after a switch's phrase gives its off key.
        assertEquals("sentry_on", parseCommand("tesla turn on sentry mode"));
        // The off word may follow the switch's phrase, as here, or come before it, as in the
        // Spanish and Chinese lines.
        assertEquals("sentry_off", parseCommand("tesla sentry mode off"));
        assertEquals("keep_off", parseCommand("Tesla, apaga el modo clima"));
        assertEquals("seat_fr_off", parseCommand("特斯拉关副驾座椅加热"));
    }

    @Test
    public void nameIsRequiredAndOwnerNameJoinsTheDefaults() {
        // Without any vehicle name even a valid command is ignored.
        assertNull(parseCommand("open the trunk"));
        // The name is trimmed, lower-cased and stripped of spaces, so "  Blue Car " is stored as
        // "bluecar" after the two defaults, and the defaults keep working.
        CarVoiceParser.setWakeName("  Blue Car ");
        assertEquals("lock", parseCommand("blue car lock"));
        assertEquals("lock", parseCommand("tesla lock"));
        assertEquals("lock", parseCommand("特斯拉 锁车"));
        assertArrayEquals(new String[]{"tesla", "特斯拉", "bluecar"}, CarVoiceParser.vehicleNames);
        // The result is start and length in the compacted text: "bluecar" begins at index 2 of
        // "okbluecarlock" and is 7 characters long.
        assertArrayEquals(new int[]{2, 7}, CarVoiceParser.findVehicleName("okbluecarlock"));
        CarVoiceParser.setWakeName("number one");
        // Spoken numbers inside the name are normalised as well, so "number one" matches "number1"
        // at start 0 with length 7.
        assertArrayEquals(new int[]{0, 7}, CarVoiceParser.findVehicleName("number1"));
        CarVoiceParser.setWakeName("");
        // Clearing the name removes it, so the same phrase no longer wakes the parser.
        assertNull(parseCommand("blue car lock"));
        assertNull(CarVoiceParser.findVehicleName("bluecar"));
    }

    @Test
    public void negatedPhrasesGiveNoCommand() {
        // A negation before the name still cancels the command; the next line uses a curly
        // apostrophe, which counts the same way.
        assertNull(parseCommand("don't open the trunk tesla"));
        assertNull(parseCommand("tesla don’t lock"));
        assertNull(parseCommand("特斯拉不要打开后备箱"));
        assertNull(parseCommand("tesla no abras el maletero"));
        // "nothing" contains "no" as a substring but is not treated as a negation.
        assertFalse(CarVoiceParser.isNegated("tesla nothing now"));
    }

    @Test
    public void spokenNumbersBecomeDigits() {
        // A hyphenated or spaced tens-and-units pair joins into one number (72, 21), but "one two"
        // stays as the two digits 1 2.
        assertEquals("to 72, 21 and 1 2", normalizeTemperature("to seventy-two, twenty one and one two"));
        // Spanish "setenta y dos" joins across "y" into 72, while a standalone "y" between numbers
        // is kept as text.
        assertEquals("72 y 22, 100", normalizeTemperature("setenta y dos y veintidós, one hundred"));
        // Chinese numerals become digits while units and prefixes such as 度 and 百分之 stay. 下一首
        // becomes 下1首, and the media_next line below still parses it.
        assertEquals("22度 百分之80 下1首", normalizeTemperature("二十二度 百分之八十 下一首"));
        assertEquals("temp_set:72", parseCommand("tesla set temperature to seventy two"));
        assertEquals("temp_set:22", parseCommand("特斯拉空调调到二十二度"));
        // An adjustment word with no number gives a step of 1; "by two degrees" on the next line
        // gives -2.
        assertEquals("temp_adj:+1", parseCommand("tesla warmer"));
        assertEquals("temp_adj:-2", parseCommand("tesla lower the temperature by two degrees"));
        assertEquals("temp_adj:+2", parseCommand("特斯拉空调升两度"));
        assertEquals("charge_limit:80", parseCommand("tesla set the charge limit to eighty percent"));
        assertEquals("charge_amps:16", parseCommand("tesla dieciséis amperios"));
        assertEquals("media_next", parseCommand("特斯拉下一首"));
    }

    @Test
    public void severalNamesCountAndOnlyTheFirstCommandRuns() {
        // Each occurrence of a name is counted, and Chinese text with a space counts once.
        assertEquals(2, CarVoiceParser.countVehicleNames("tesla lock tesla open the trunk"));
        assertEquals(1, CarVoiceParser.countVehicleNames("特斯拉 锁车"));
        // With two names in one utterance only the first command, "lock", is returned.
        assertEquals("lock", parseCommand("tesla lock tesla open the trunk"));
        // Phrases are found anywhere in multi-line text, including text with a curly apostrophe.
        assertTrue(CarVoiceParser.containsAny(CarVoiceParser.DONE_PHRASES, "great\ndelivery completed\n"));
        assertTrue(CarVoiceParser.containsAny(CarVoiceParser.ARRIVE_PHRASES, "you’ve arrived\n"));
        assertFalse(CarVoiceParser.containsAny(new String[]{"吗", "?"}, "teslaopen"));
    }
}
