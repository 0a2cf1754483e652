// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Numbered slots of item stacks, with a title, a holder and the players viewing it. */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public Component title() { return title; }
    /**
     * useSnapshot is ignored and the constructor's holder always comes back, whereas Paper uses
     * the flag to decide whether a block holder's state is snapshotted.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    public List<HumanEntity> getViewers() { return viewers; }

    /** Slots that addItem fills. */
    protected int storageSize() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) {
        // The given stack itself is stored, not a copy as in Paper, so changing that stack
        // afterwards also changes the slot.
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void clear() { java.util.Arrays.fill(slots, null); }

    /** Adds to similar stacks first, then to empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i];
            // A null argument fails here with a NullPointerException, whereas Paper rejects it
            // with an IllegalArgumentException.
            int n = add.getAmount();
            int max = add.getMaxStackSize();
            for (int s = 0; s < storageSize() && n > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(add) && slots[s].getAmount() < max) {
                    int put = Math.min(n, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + put);
                    n -= put;
                }
            }
            for (int s = 0; s < storageSize() && n > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = add.clone();
                    stack.setAmount(Math.min(n, max));
                    slots[s] = stack;
                    n -= stack.getAmount();
                }
            }
            if (n > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes away stacks similar to each argument; returns what could not be found. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int n = items[i].getAmount();
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i])) {
                    int take = Math.min(n, slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() - take);
                    if (slots[s].getAmount() == 0) slots[s] = null;
                    n -= take;
                }
            }
            if (n > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(n);
                left.put(i, rest);
            }
        }
        return left;
    }

    public boolean contains(Material type, int amount) {
        int n = 0;
        for (ItemStack s : slots) if (s != null && s.getType() == type) n += s.getAmount();
        return n >= amount;
    }
}
