// Stand-in for an economy plugin behind Vault: accounts kept in memory.
package dev.flint.stub;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Dollar accounts by player id, starting at 0, kept while the server runs. */
public final class StubEconomy implements Economy {
    private final Map<UUID, Double> accounts = new ConcurrentHashMap<>();

    @Override public String format(double amount) { return String.format(java.util.Locale.US, "$%,.2f", amount); }
    @Override public String currencyNamePlural() { return "dollars"; }
    @Override public double getBalance(OfflinePlayer p) { return accounts.getOrDefault(p.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }

    @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Cannot deposit negative funds");
        accounts.merge(p.getUniqueId(), amount, Double::sum);
        return new EconomyResponse(amount, getBalance(p), ResponseType.SUCCESS, null);
    }

    @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (!has(p, amount)) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Insufficient funds");
        accounts.merge(p.getUniqueId(), -amount, Double::sum);
        return new EconomyResponse(amount, getBalance(p), ResponseType.SUCCESS, null);
    }
}
