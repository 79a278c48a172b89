// Stand-in for Embeddium's OptionIdentifier (not the real product): a mod id and a path.
package org.embeddedt.embeddium.api.options;

public final class OptionIdentifier<T> {
    private final String modId;
    private final String path;

    private OptionIdentifier(String modId, String path) {
        this.modId = modId;
        this.path = path;
    }

    public static OptionIdentifier<Void> create(String modId, String path) {
        return new OptionIdentifier<>(modId, path);
    }

    public static <T> OptionIdentifier<T> create(String modId, String path, Class<T> clz) {
        return new OptionIdentifier<>(modId, path);
    }

    @Override
    public String toString() {
        return modId + ":" + path;
    }
}
