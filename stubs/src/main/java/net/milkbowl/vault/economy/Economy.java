// Stand-in for Vault: only what the project calls, doing the real work.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy plugin's accounts, as Vault offers them. */
public interface Economy {
    String format(double amount);
    String currencyNamePlural();
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
