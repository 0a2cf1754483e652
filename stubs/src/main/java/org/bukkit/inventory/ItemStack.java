// Stand-in for the Paper API: only what the project calls, doing the real work.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** A stack of one item type, with its meta (name, lore, data...) and enchantments. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = Meta.of(type);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() { return meta == null ? null : meta.clone(); }

    public boolean editMeta(Consumer<? super ItemMeta> edit) { return editMeta(ItemMeta.class, edit); }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        if (!kind.isInstance(meta)) return false;
        edit.accept(kind.cast(meta));
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }

    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }

    /** Same type, meta and enchantments; the amount does not count. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.meta, meta) && o.enchantments.equals(enchantments);
    }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.enchantments = new LinkedHashMap<>(enchantments);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.amount == amount && isSimilar(i); }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }

    /** The meta of an ordinary item; heads and tools get their own kinds. */
    public static class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;
        private Boolean glint;
        private boolean unbreakable;
        private Integer model;
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private PersistentDataContainer data = new PersistentDataContainer();

        static Meta of(Material type) {
            if (type.isAir()) return null;
            if (type == Material.PLAYER_HEAD) return new Skull();
            // Only types that stack to 1 get Damageable meta here, and heads never do, so
            // editMeta(Damageable.class, ...) returns false for every other item, whereas in Paper
            // every item's meta implements Damageable.
            if (type.getMaxStackSize() == 1) return new Tool();
            return new Meta();
        }

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
        @Override public boolean hasEnchantmentGlintOverride() { return glint != null; }
        @Override public Boolean getEnchantmentGlintOverride() { return glint; }
        @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
        @Override public boolean isUnbreakable() { return unbreakable; }
        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
        @Override public boolean hasCustomModelData() { return model != null; }
        /**
         * Without custom model data this returns 0, whereas Paper's meta throws
         * IllegalStateException, so callers should check hasCustomModelData first.
         */
        @Override public int getCustomModelData() { return model == null ? 0 : model; }
        @Override public void setCustomModelData(Integer data) { model = data; }
        @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

        @Override public Meta clone() {
            try {
                Meta c = (Meta) super.clone();
                c.lore = lore == null ? null : new ArrayList<>(lore);
                c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
                c.data = data.copy();
                return c;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object o) {
            return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(m.name, name)
                    && Objects.equals(m.lore, lore) && Objects.equals(m.glint, glint) && m.unbreakable == unbreakable
                    && Objects.equals(m.model, model) && m.flags.equals(flags) && m.data.equals(data);
        }

        @Override public int hashCode() { return Objects.hash(name, lore, model); }
    }

    /** A head's meta: whose skin it shows. */
    public static class Skull extends Meta implements SkullMeta {
        private PlayerProfile profile;

        @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

        @Override public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Skull) o).profile == null ? null : ((Skull) o).profile.getName(),
                    profile == null ? null : profile.getName());
        }
        @Override public int hashCode() { return super.hashCode(); }
    }

    /** A tool's meta: how worn it is. */
    public static class Tool extends Meta implements Damageable {
        private int damage;

        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int damage) { this.damage = damage; }

        @Override public boolean equals(Object o) { return super.equals(o) && ((Tool) o).damage == damage; }
        @Override public int hashCode() { return super.hashCode(); }
    }
}
