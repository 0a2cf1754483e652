package dev.flint.store;

import java.util.Collection;
import java.util.Map;

/** Flint's persistent key/value storage backend. */
public interface KeyValueStore {
    /** Return every value stored under {@code ns}. */
    Map<String, String> load(String ns) throws Exception;

    /** Read one value from {@code ns}, or null if absent. */
    String get(String ns, String key) throws Exception;

    /** Write {@code changed} and remove {@code removed} under {@code ns}. */
    void write(String ns, Map<String, String> changed, Collection<String> removed) throws Exception;

    /** Human-readable description of this store. */
    String describe();

    /** Close any resources held by this store. */
    default void close() {
    }
}
