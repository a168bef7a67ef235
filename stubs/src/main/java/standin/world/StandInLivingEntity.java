package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in server: a living entity (health 20 of 20, effects, equipment, the player who last hurt it). */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Equipment equipment = new Equipment();
    /**
     * Every type starts at 20 here. In the game a spider has 16, an enderman 40 and an iron golem
     * 100.
     */
    private double maxHealth = 20;
    private boolean invisible;
    private boolean collidable = true;
    /** Set by Game. */
    double health = 20;
    Player killer;
    long killerTick;

    public StandInLivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    public double getHealth() {
        return health;
    }

    /** Throws IllegalArgumentException outside 0..max health, as on a server; 0 does not kill here. */
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth);
        }
        health = value;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight(), 0);
    }

    double eyeHeight() {
        return height() * 0.85;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    /** Puts a copy of the item in the entity's main hand. */
    public void setItemInMainHand(ItemStack item) {
        equipment.mainHand = item == null ? null : item.clone();
    }

    @Override
    public Player getKiller() {
        // As in the game, a player's hit counts towards the kill for 100 ticks.
        if (killer == null || standin.StandInServer.get().scheduler().currentTick() - killerTick > 100) return null;
        return killer;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /** Replaces any effect of the same type; force is ignored, as in current Bukkit. */
    @Override
    @Deprecated
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** Effects end when the entity dies and is replaced by a new one on respawn. */
    void clearEffects() {
        effects.clear();
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /** A mob's own hand; players override getEquipment with their inventory. */
    private static final class Equipment implements EntityEquipment {
        private ItemStack mainHand;

        @Override
        public ItemStack getItemInMainHand() {
            if (mainHand == null) mainHand = new ItemStack(Material.AIR);
            return mainHand;
        }
    }
}
