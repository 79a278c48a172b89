// Stand-in for Embeddium's OptionIdentifier (not the real product): a namespace and a path.
package org.embeddedt.embeddium.client.gui.options;

public final class OptionIdentifier<T> {
    private final String namespace;
    private final String path;

    private OptionIdentifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static OptionIdentifier<Void> create(String namespace, String path) {
        return new OptionIdentifier<>(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptionIdentifier<?> other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
