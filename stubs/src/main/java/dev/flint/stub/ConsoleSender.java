// Stand-in for a Paper server's console sender: messages go to the console's output.
package dev.flint.stub;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;

/** The console: may do anything, and reads what it is sent as plain lines. */
public final class ConsoleSender implements ConsoleCommandSender {
    /**
     * Grants everything, unlike Bukkit's console, which is only an op and is denied permissions
     * whose default is false.
     */
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print(message); }
    @Override public void sendMessage(Component message) { sendMessage(StubEntity.plain(message)); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("the console is always op"); }
}
