// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
