/*
 * Pairs a key with a display name, and sorts by the name alone.
 */
package app.livechat;

public class NamedEntry implements Comparable<NamedEntry> {
    private String key;
    private String name;

    public NamedEntry(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public int compareTo(NamedEntry o) {
        // The key is ignored, so entries with equal names compare as 0.
        return getName().compareTo(o.getName());
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
