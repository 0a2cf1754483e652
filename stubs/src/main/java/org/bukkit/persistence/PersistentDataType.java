// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.persistence;

/** How a value is kept in a data container; P is the stored type, C the one callers see. */
public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<String, String> STRING = () -> String.class;
}
