/*
 * The app's own voice command parser: turns a recognized phrase in Chinese, English or Spanish
 * into a command key such as "trunk" or "temp_set:72". A phrase counts only when it names the car
 * ("tesla", "特斯拉" or the owner's wake name) and is not negated. Phrases come from one table;
 * the matching phrase with the most words wins. Also holds the arrive/done wording of gig-app screens.
 */
package unnamed;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * All state is static and shared across the process. Static initializers run in textual order:
 * KEYS and PHRASES are created before the first static block compiles the table, and NUMBERS is
 * filled by the second block before any number is read.
 */
public abstract class CarVoiceParser {

    /** Lowercased gig-app screen text: a delivery is done, or the driver has arrived. */
    public static final String[] DONE_PHRASES = {"delivery complete", "order delivered", "you delivered",
            "dropoff complete", "drop-off complete", "entrega completada", "pedido entregado", "已送达", "配送完成"};
    /**
     * Matched as plain substrings by containsAny, so "ve arrived" also catches "i've arrived" and
     * "we've arrived" once the screen text is lowercased.
     */
    public static final String[] ARRIVE_PHRASES = {"arrived at", "ve arrived", "have arrived", "he llegado",
            "has llegado", "已到达", "已抵达"};

    private static final String[] DEFAULT_NAMES = {"tesla", "特斯拉"};
    /** Lowercase, space-free names that wake the parser: the defaults plus the owner's name. */
    public static volatile String[] vehicleNames = DEFAULT_NAMES;
    /**
     * The compiled form of vehicleNames, rebuilt by setWakeName; every name search in this class
     * goes through this pattern, not the array.
     */
    private static volatile Pattern names = namePattern(DEFAULT_NAMES);

    /*
     * One row per key: English, Spanish (written without accents, as the text is compared without
     * them) and Chinese phrases, comma-separated. In a phrase, words follow in order with anything
     * between them; "a/b" is a choice; "open*" is a word beginning; Chinese has no word edges. "#"
     * is a number right next to its neighbours and fills the key's "#". A key "x_on/x_off" also
     * gets its off phrases: an off word before or after each phrase.
     */
    private static final String[][] TABLE = {
            {"status", "status, battery, range, charge level", "estado, bateria, autonomia", "车况, 状态, 电量, 续航, 多少 电"},
            {"trunk_close", "close/shut trunk", "cierr*/cerr* maletero/cajuela/baul", "关 后备箱/尾门, 后备箱 关"},
            {"trunk", "open/pop trunk, trunk", "abr* maletero/cajuela/baul, maletero/cajuela/baul", "开 后备箱/尾门, 后备箱"},
            {"frunk", "frunk, front trunk, hood", "maletero/cajuela delantero/delantera, cofre, frunk", "前备箱, 前舱, 引擎盖"},
            {"unlock", "unlock", "desbloque*, abr* coche/carro/auto", "解锁, 开锁"},
            {"lock", "lock", "bloque*, cierr*/cerr* coche/carro/auto, cierr*/cerr* con llave", "锁, 锁车/锁门, 上锁"},
            {"close_lock", "close/shut everything/all lock", "cierr*/cerr* todo bloque*/llave", "全/都 关 锁"},
            {"close_all", "close/shut everything/all", "cierr*/cerr* todo", "全/都 关, 关 全部"},
            {"door_fl_close", "close/shut driver* door", "cierr*/cerr* puerta conductor/piloto", "关 驾驶/主驾 门"},
            {"door_fr_close", "close/shut passenger* door", "cierr*/cerr* puerta pasajero/copiloto", "关 副驾 门"},
            {"door_rl_close", "close/shut rear/back left door, close/shut left rear/back door",
                    "cierr*/cerr* trasera izquierda", "关 左后/后左 门"},
            {"door_rr_close", "close/shut rear/back right door, close/shut right rear/back door",
                    "cierr*/cerr* trasera derecha", "关 右后/后右 门"},
            {"door_all_close", "close/shut door*", "cierr*/cerr* puertas", "关 门, 门 关, 关 所有 门"},
            {"door_fl", "driver* door", "puerta conductor/piloto", "驾驶/主驾 门"},
            {"door_fr", "passenger* door", "puerta pasajero/copiloto", "副驾 门"},
            {"door_rl", "rear/back left door, left rear/back door", "trasera izquierda", "左后/后左 门"},
            {"door_rr", "rear/back right door, right rear/back door", "trasera derecha", "右后/后右 门"},
            {"remote_start", "remote* start*, start* car/engine/vehicle",
                    "arranque remoto, arranc*/enciend*/encend*/prend* coche/carro/auto/motor", "远程 启动, 启动 车, 点火"},
            {"window_close", "close/shut/raise/up window*, window* up", "cierr*/cerr*/sub* ventana*", "关 窗"},
            {"window_vent", "vent/open/crack/lower/down window*, window* down",
                    "ventil*/abr*/baj* ventana*", "开 窗, 窗 通风"},
            {"port_close", "close/shut port, close/shut charg* port",
                    "cierr*/cerr* puerto, cierr*/cerr* puerto carga", "关 充电口/充电盖"},
            {"port_open", "open port, charg* port", "abr* puerto, puerto carga", "开 充电口/充电盖, 充电口"},
            {"charge_stop", "stop/pause/end charg*", "deten*/par*/paus*/termin* carga", "停 充电, 结束 充电"},
            {"charge_start", "start/begin/resume charg*, charg* car",
                    "inici*/empez*/empiez*/comienz* carga, carg* coche/carro/auto", "开始 充电, 充电"},
            {"charge_max", "charg* full/max*, full/max* charg*", "carg* completa/maxima/maximo/llena", "充 满, 百分之百"},
            {"charge_std", "standard/normal charg*, charg* standard/normal", "carga estandar/normal", "标准 充电, 日常 充电"},
            {"media_next", "next, next song/track, skip*", "siguiente", "下一首/下一曲/下首, 切歌"},
            {"media_prev", "previous*, last song/track", "anterior", "上一首/上一曲/上首"},
            {"media_toggle", "pause, play*, resume music/song", "paus*, reproduc*", "暂停, 播放"},
            {"vol_up", "volume up, up/increase/raise volume, louder, turn it up",
                    "sub*/aument* volumen, mas volumen", "音量 大/高, 大/高 音量, 大声"},
            {"vol_down", "volume down, down/decrease/lower volume, quieter, softer, turn it down",
                    "baj*/disminu* volumen, menos volumen", "音量 小/低, 小/低 音量, 小声"},
            {"flash", "flash*, blink*", "luces, destell*/parpade*", "闪 灯"},
            {"honk", "honk*, horn, beep", "claxon, bocina, pita, pitar", "鸣笛, 喇叭"},
            {"keep_dog/keep_off", "dog/pet mode", "modo perro/mascota", "狗狗, 宠物"},
            {"keep_camp/keep_off", "camp*", "camping, acampar", "露营"},
            {"keep_on/keep_off", "climate keep*, keep* climate", "manten* clima, modo clima", "空调保持, 保持 空调"},
            {"climate_on/climate_off", "climate, ac, air, heat, precondition*", "clima, aire", "空调"},
            {"seat_fr_on/seat_fr_off", "passenger* seat* heat*, heat* passenger* seat*",
                    "calefaccion pasajero/copiloto", "副驾 加热"},
            {"seat_rear_on/seat_rear_off", "rear/back seat* heat*, heat* rear/back seat*",
                    "calefaccion trasera/traseros", "后排 加热"},
            {"seat_fl_on/seat_fl_off", "seat* heat*, heat* seat*, driver* seat* heat*, heat* driver* seat*",
                    "calefaccion conductor/asiento, calent*/calient* asiento", "座椅加热, 主驾/驾驶 加热"},
            {"seat_cool_fr_on/seat_cool_fr_off", "passenger* seat* cool*/vent*, cool* passenger* seat*",
                    "ventilacion pasajero/copiloto", "副驾 通风"},
            {"seat_cool_fl_on/seat_cool_fl_off",
                    "seat* cool*/vent*, driver* seat* cool*/vent*, cool* seat*, cool* driver* seat*",
                    "ventilacion conductor/asiento", "座椅通风, 主驾/驾驶 通风"},
            {"wheel_on/wheel_off", "steering wheel, wheel heat*, heat* wheel/steering",
                    "volante, calent*/calient*/calefaccion volante", "方向盘"},
            {"defrost_on/defrost_off", "defrost*, defog*, demist*", "desempan*, descongel*", "除霜, 除雾"},
            {"sentry_on/sentry_off", "sentry*, sentinel", "centinela", "哨兵"},
            {"bio_on/bio_off", "bioweapon*, bio weapon*, biohazard", "bioarma", "生化"},
            {"cop_on/cop_off", "overheat*", "sobrecalent*", "过热"},
            {"temp_adj:+#", "up/warmer/higher/raise*/increase* by #, # degree* warmer/higher/up",
                    "sub*/aument* #, sub*/aument* # grado*, sub*/aument* temperatura # grado*, # grado* mas",
                    "高 # 度, 升 # 度, 加 # 度"},
            {"temp_adj:-#", "down/cooler/lower*/decrease* by #, # degree* cooler/lower/down",
                    "baj*/disminu* #, baj*/disminu* # grado*, baj*/disminu* temperatura # grado*, # grado* menos",
                    "低 # 度, 降 # 度, 减 # 度"},
            {"temp_adj:+1",
                    "warmer, hotter, heat up, too cold/cool, up/raise/increase heat/temperature/temp, temperature/temp up",
                    "mas caliente/calor, tengo frio, sub*/aument* temperatura",
                    "暖和, 热一点, 太冷, 调高, 升温, 温度 高"},
            {"temp_adj:-1",
                    "cooler, colder, cool down, too hot/warm, down/lower/decrease heat/temperature/temp, temperature/temp down",
                    "mas frio/fresco, tengo calor, baj*/disminu* temperatura",
                    "凉快, 冷一点, 太热, 调低, 降温, 温度 低"},
            {"temp_set:#", "temperature/temp/thermostat/heat/ac/climate to #, temperature/temp #, # degree*",
                    "temperatura/aire/clima a/en #, temperatura #, # grado*", "调到 #, 温度 #, 空调 #, # 度"},
            {"charge_limit:#", "charg*/limit to #, limit #, # percent",
                    "limite a/al/en #, limite #, carg* a/al #, # por ciento", "上限 #, 上限 到/为 #, 充到 #, 百分之 #"},
            {"charge_amps:#", "# amp*, amp*/current #, amp*/current to #, charg* amp*/current to #",
                    "# amperio*, corriente/amperaje a/en #", "# 安, 电流 #, 电流 到/为 #"},
    };
    /**
     * Slashes make this a single choice word, so a phrase built with it has one more word group
     * than the plain phrase and outscores it. For "turn off climate", climate_on scores 1000+7,
     * while climate_off's "off climate" scores 2000+3+7 and wins.
     */
    private static final String OFF_BEFORE = "off/disable*/deactivat*/stop/apag*/desactiv*/quit*/关";
    private static final String OFF_AFTER = "off/apagado/apagada/desactivado/desactivada/关";

    /**
     * KEYS and PHRASES are parallel lists: entry i of KEYS is the command for pattern i. Only add
     * fills them, in table order, and parseCommand relies on that order to break ties.
     */
    private static final List<String> KEYS = new ArrayList<>();
    private static final List<Pattern> PHRASES = new ArrayList<>();

    static {
        for (String[] row : TABLE) {
            // Either one key, or an on/off pair whose second key takes the off phrases.
            String[] keys = row[0].split("/");
            // Index 0 holds the keys, so languages start at 1.
            for (int lang = 1; lang < row.length; lang++) {
                // Phrases are separated by comma plus space exactly; a comma alone would stay
                // inside one phrase.
                for (String phrase : row[lang].split(", ")) {
                    add(keys[0], phrase);
                    // Each phrase of a pair row yields three patterns: the on phrase, an off word
                    // before it, and an off word after it.
                    if (keys.length > 1) {
                        add(keys[1], OFF_BEFORE + " " + phrase);
                        add(keys[1], phrase + " " + OFF_AFTER);
                    }
                }
            }
        }
    }

    private static void add(String key, String phrase) {
        StringBuilder re = new StringBuilder();
        String prev = null;
        for (String word : phrase.split(" ")) {
            // Between ordinary words, any text is allowed (lazily). Next to a number, only an
            // optional space is allowed, so "# degree*" matches "72 degrees" and "72degrees" but
            // not "72 big degrees".
            if (prev != null) re.append(word.equals("#") || prev.equals("#") ? " ?" : ".*?");
            if (word.equals("#")) {
                // One to three digits that are not part of a longer digit run, so "1000" never
                // matches. The name n lets parseCommand read the value.
                re.append("(?<![0-9])(?<n>[0-9]{1,3})(?![0-9])");
            } else {
                // Each word becomes one capturing group. parseCommand counts these groups and sums
                // their matched lengths to score the phrase.
                StringJoiner choice = new StringJoiner("|", "(", ")");
                for (String w : word.split("/")) {
                    // An alternative with any character outside a-z, apostrophe or star (Chinese,
                    // hyphens) is matched literally, with no word edges, so it can sit inside
                    // longer text.
                    if (!w.matches("[a-z'*]+")) choice.add(Pattern.quote(w));
                    else if (w.endsWith("*")) choice.add("(?<![a-z0-9'])" + w.substring(0, w.length() - 1) + "[a-z']*");
                    else choice.add("(?<![a-z0-9'])" + w + "(?![a-z0-9'])");
                }
                re.append(choice);
            }
            prev = word;
        }
        // The key and the pattern are appended together so the two lists keep the same indices.
        KEYS.add(key);
        PHRASES.add(Pattern.compile(re.toString()));
    }

    /** The owner's name ("" for none) joins the default names; the defaults always count. */
    public static void setWakeName(String name) {
        // The linked set keeps the defaults first and drops repeats, so a wake name of "Tesla"
        // adds nothing new.
        LinkedHashSet<String> all = new LinkedHashSet<>(List.of(DEFAULT_NAMES));
        // name must not be null; calling toLowerCase on null throws NullPointerException.
        String n = name.toLowerCase().trim();
        if (!n.isEmpty()) {
            // Spaces are removed because namePattern allows whitespace between any two letters, so
            // "my car" is stored as "mycar" and still found when spoken with a space.
            all.add(n.replaceAll("\\s+", ""));
            // The callers look for names in number-normalized text too.
            all.add(normalizeTemperature(n).replaceAll("\\s+", ""));
        }
        // The array is replaced, never changed in place, so a reader holding the old array still
        // sees a consistent list.
        vehicleNames = all.toArray(new String[0]);
        names = namePattern(vehicleNames);
    }

    // Longest name first, so a name holding a default one wins; spaces may fall between letters.
    private static Pattern namePattern(String[] list) {
        // Code points are quoted one by one, so regex characters in a name stay literal. For
        // "tesla", the result is each letter quoted and joined by "\s*", so "t e sla" also
        // matches.
        return Pattern.compile(Arrays.stream(list).sorted(Comparator.comparing(String::length).reversed())
                .map(s -> s.codePoints().mapToObj(c -> Pattern.quote(Character.toString(c)))
                        .collect(Collectors.joining("\\s*")))
                .collect(Collectors.joining("|")));
    }

    /** {start, length} of the first vehicle name in lowercase, space-free text, or null. */
    public static int[] findVehicleName(String spaceFreeLower) {
        // Uses whatever pattern setWakeName built most recently. For "heytesla" it returns {3, 5}.
        Matcher m = names.matcher(spaceFreeLower);
        return m.find() ? new int[]{m.start(), m.end() - m.start()} : null;
    }

    /** How many times a vehicle name is said; above one means several commands. */
    public static int countVehicleNames(String raw) {
        // Lowercased and number-normalized, but not passed through prepare. A wake name like
        // "seven" is also stored as "7" and so is found in either form.
        Matcher m = names.matcher(normalizeTemperature(raw.toLowerCase()));
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /**
     * English negations must be whole words, including any word ending in "n't" and the
     * unpunctuated "dont". The Chinese negations match anywhere as substrings, so a single "别" in
     * the text negates it.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "(?<![a-z0-9'])(no|not|never|nunca|dont|[a-z]*n't)(?![a-z0-9'])|不要|不用|不需要|别|甭|不许|不准|先不");

    public static boolean isNegated(String text) {
        // prepare turns curly apostrophes into straight ones first, so "don’t" is caught by the
        // "n't" pattern.
        return NEGATION.matcher(prepare(text.toLowerCase())).find();
    }

    /** Command key for a phrase that names the car, or null (no name, negated or no match). */
    public static String parseCommand(String text) {
        // Names are searched in the lowercased raw text; namePattern tolerates the spaces a
        // recognizer may put inside a name.
        String low = text.toLowerCase();
        Matcher m = names.matcher(low);
        // Negation is checked on the whole text, so a negation after a second name still cancels
        // the command.
        if (!m.find() || isNegated(text)) return null;
        // Several names mean several commands: only the first one counts, up to the second name.
        if (m.find()) low = low.substring(0, m.start());
        // Names become spaces, so a name's letters can never count as part of a phrase.
        low = names.matcher(low).replaceAll(" ");
        // Keys with "#" are matched against text whose spoken numbers are already digits; all
        // other keys see the text with its number words intact.
        String plain = prepare(low), numbers = prepare(normalizeTemperature(low));
        String best = null;
        // With a start of 0, any match beats no match, and best stays null when no phrase matches.
        int bestScore = 0;
        for (int i = 0; i < PHRASES.size(); i++) {
            String key = KEYS.get(i);
            Matcher p = PHRASES.get(i).matcher(key.contains("#") ? numbers : plain);
            // Only the first match of each pattern is scored.
            if (!p.find()) continue;
            // More words first, then more letters matched; ties go to the earlier row.
            int score = 1000 * p.groupCount();
            // For "close trunk", trunk_close's "close/shut trunk" scores 2000+5+5=2010, and
            // trunk's "trunk" scores 1000+5=1005, so trunk_close wins.
            for (int g = 1; g <= p.groupCount(); g++) score += p.end(g) - p.start(g);
            // The comparison is strict, so on an equal score the row met first keeps the result.
            if (score > bestScore) {
                bestScore = score;
                // Every phrase of a "#" key contains one number, so group n is set. parseInt drops
                // leading zeros: "072" with "temp_set:#" gives "temp_set:72".
                best = key.contains("#") ? key.replace("#", String.valueOf(Integer.parseInt(p.group("n")))) : key;
            }
        }
        return best;
    }

    // Accents dropped, punctuation to spaces, no spaces between Chinese characters.
    private static String prepare(String s) {
        // NFD splits accented letters into a base letter plus marks, and \p{M} strips the marks:
        // "batería" becomes "bateria", as written in the table. Other runs of non-letters collapse
        // to one space, and spaces between Chinese characters are dropped, so "后备箱 关" becomes
        // "后备箱关".
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('’', '\'')
                .replaceAll("[^\\p{L}\\p{N}']+", " ").replaceAll("(?<=\\p{IsHan}) (?=\\p{IsHan})", "").trim();
    }

    /**
     * Maps each number word, with and without accents, to its value.
     */
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static final Pattern NUMBER_WORDS;
    /**
     * A run must start with a digit or 十, never with 百. Its value is computed in
     * normalizeTemperature.
     */
    private static final Pattern ZH_NUMBER = Pattern.compile("[零一二两三四五六七八九十][零一二两三四五六七八九十百]*");

    static {
        String[] en = ("zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen"
                + " fifteen sixteen seventeen eighteen nineteen").split(" ");
        String[] es = ("cero uno dos tres cuatro cinco seis siete ocho nueve diez once doce trece catorce"
                + " quince dieciséis diecisiete dieciocho diecinueve").split(" ");
        String[] enTens = "twenty thirty forty fifty sixty seventy eighty ninety".split(" ");
        String[] esTens = "veinte treinta cuarenta cincuenta sesenta setenta ochenta noventa".split(" ");
        String[] esTwenties = ("veintiuno veintidós veintitrés veinticuatro veinticinco veintiséis veintisiete"
                + " veintiocho veintinueve").split(" ");
        // The index is the value for 0 to 19 in both languages.
        for (int i = 0; i < 20; i++) {
            NUMBERS.put(en[i], i);
            NUMBERS.put(es[i], i);
        }
        for (int i = 0; i < 8; i++) {
            // i=0 gives twenty=20, and i=7 gives ninety=90.
            NUMBERS.put(enTens[i], 20 + 10 * i);
            NUMBERS.put(esTens[i], 20 + 10 * i);
        }
        // veintiuno is 21 through veintinueve, 29.
        for (int i = 0; i < 9; i++) NUMBERS.put(esTwenties[i], 21 + i);
        NUMBERS.put("hundred", 100);
        NUMBERS.put("cien", 100);
        // Also stores the accent-free spellings ("dieciseis"), since a recognizer may drop
        // accents. The loop walks a copy of the keys because adding to the map while iterating its
        // key set would throw ConcurrentModificationException.
        for (String w : new ArrayList<>(NUMBERS.keySet())) NUMBERS.put(prepare(w), NUMBERS.get(w));
        // Longest first, so a longer word such as "seventeen" is tried before "seven", which
        // begins it.
        String words = NUMBERS.keySet().stream().sorted(Comparator.comparing(String::length).reversed())
                .collect(Collectors.joining("|"));
        // (?U) makes \b and \s Unicode-aware, so accented words like "veintidós" get proper word
        // edges. Group 1 is the first word, group 2 the joiner (a hyphen, or spaces with an
        // optional "y" or "and"), and group 3 an optional second word.
        NUMBER_WORDS = Pattern.compile("(?U)\\b(" + words + ")(?:(-|\\s+(?:y\\s+|and\\s+)?)(" + words + "))?\\b");
    }

    /** The same text with spoken numbers as digits: "seventy two" → "72", "setenta y dos", "七十二". */
    public static String normalizeTemperature(String lowercased) {
        String s = NUMBER_WORDS.matcher(lowercased).replaceAll(r -> {
            // The pattern is built from NUMBERS' keys, so the lookup always finds the word.
            int first = NUMBERS.get(r.group(1));
            if (r.group(3) == null) return String.valueOf(first);
            int second = NUMBERS.get(r.group(3));
            // Tens plus a unit: "seventy two", "setenta y dos" and "twenty-one" give 72, 72 and
            // 21.
            if (first >= 20 && first < 100 && first % 10 == 0 && second > 0 && second < 10) return String.valueOf(first + second);
            // A unit times a hundred: "two hundred" gives 200.
            if (first > 0 && first < 10 && second == 100) return String.valueOf(first * 100);
            // "five six" gives "5 6", and "ten and two" gives "10 and 2".
            return first + r.group(2) + second; // two numbers, not one: each stays, with what stood between
        });
        return ZH_NUMBER.matcher(s).replaceAll(r -> {
            int total = 0, digit = 0;
            for (char c : r.group().toCharArray()) {
                // 两 counts as 2. indexOf returns -1 for 十 and 百, which sends them to the
                // multiplier branch.
                int d = c == '两' ? 2 : "零一二三四五六七八九".indexOf(c);
                if (d >= 0) {
                    // Consecutive digits join in place value: "二五" gives 25.
                    digit = digit * 10 + d;
                } else {
                    // A bare multiplier counts as one of it, so "十二" gives 12. For "一百二十": 一 makes
                    // digit 1; 百 adds 100; 二 makes digit 2; 十 adds 20; the result is 120.
                    total += Math.max(digit, 1) * (c == '十' ? 10 : 100);
                    digit = 0;
                }
            }
            return String.valueOf(total + digit);
        });
    }

    /**
     * A case-sensitive substring search against the lowercase tables, so callers should lowercase
     * the haystack. An empty needle array returns false.
     */
    public static boolean containsAny(String[] needles, String haystack) {
        for (String n : needles) {
            if (haystack.contains(n)) return true;
        }
        return false;
    }
}
