package unnamed;

/**
 * A key/value line for DebugOverlay.entries, drawn as ":key=value".
 */
public final class DebugEntry {

    private String key;
    /**
     * Any object; DebugOverlay draws it after the key as ":key=value".
     */
    private Object value;

    public DebugEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final Object getValue() {
        return value;
    }
}
