// Stand-in for Vault: only what the project calls, doing the real work.
package net.milkbowl.vault.economy;

/** The outcome of a deposit or withdrawal. */
public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final ResponseType type;

    /** Only the type is read, so the stand-in does not keep the amount, balance or message. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
