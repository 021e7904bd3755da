/*
 * A font family given as font resource files, one Entry per file.
 */
package unnamed;

public final class FontInfo implements FontRequest2 {
    /**
     * FontHelper takes the entry with the lowest score against the requested style, the earliest
     * one on a tie; an empty array gives a null typeface.
     */
    public final Entry[] entries;

    public FontInfo(Entry[] entries) {
        this.entries = entries;
    }

    public static final class Entry {
        public final String fileName;
        public final int weight;
        public final boolean italic;
        public final String variationSettings;
        public final int ttcIndex;
        public final int resourceId;

        public Entry(String fileName, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
            this.fileName = fileName;
            // Weight distance counts double and an italic mismatch adds only 1: for bold italic,
            // 700 upright scores 1 while 400 italic scores 600.
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }
    }
}
