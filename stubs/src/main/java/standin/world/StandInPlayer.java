package standin.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import standin.Out;

/**
 * Stand-in server: a connected player. Everything the player is shown is printed through Out and
 * kept for tests: chat(), components(), lastTitle(), lastSubtitle(), actionBars(), sounds(), bossBars().
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private boolean op;
    private final Set<String> permissions = new HashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventoryView ownView;
    private StandInInventoryView openView;
    private boolean closing;
    private final Player.Spigot spigot = new PlayerSpigot();
    private final List<String> chat = new ArrayList<>();
    private final List<BaseComponent[]> components = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private String lastTitle = "";
    private String lastSubtitle = "";
    /** Set by Game. */
    boolean online = true;

    StandInPlayer(UUID uuid, String name, Location location, boolean op) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
        // With no container open a player "has open" their own inventory under a 2x2 crafting grid.
        StandInInventory crafting = new StandInInventory(this, new ItemStack[5], "Crafting");
        this.ownView = new StandInInventoryView(this, crafting, inventory, "Crafting");
    }

    // ---- what tests read ----

    /** Every chat line received, as legacy text with § codes, in order (component messages too). */
    public List<String> chat() {
        return Collections.unmodifiableList(chat);
    }

    /** Every component message received through spigot().sendMessage, in order. */
    public List<BaseComponent[]> components() {
        return Collections.unmodifiableList(components);
    }

    /** The last title sent ("" for none or a null title). */
    public String lastTitle() {
        return lastTitle;
    }

    /** The last subtitle sent ("" for none or a null subtitle). */
    public String lastSubtitle() {
        return lastSubtitle;
    }

    /** Every action bar text received, as legacy text. */
    public List<String> actionBars() {
        return Collections.unmodifiableList(actionBars);
    }

    /** The names of every sound played to the player, in order. */
    public List<String> sounds() {
        return Collections.unmodifiableList(sounds);
    }

    /** The boss bars the player sees now. */
    public List<BossBar> bossBars() {
        return List.copyOf(bossBars);
    }

    /** Gives the player a permission node (case-insensitive). */
    public void grant(String permission) {
        permissions.add(permission.toLowerCase(Locale.ROOT));
    }

    // ---- package hooks for Game and StandInBossBar ----

    void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    void showBossBar(BossBar bar, boolean shown) {
        if (shown) bossBars.add(bar);
        else bossBars.remove(bar);
    }

    StandInInventoryView view() {
        return openView != null ? openView : ownView;
    }

    boolean hasContainerOpen() {
        return openView != null;
    }

    /** Flight as the game mode gives it (after a mode change or a respawn). */
    void applyGameModeAbilities() {
        allowFlight = gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
        if (gameMode == GameMode.SPECTATOR) flying = true;
        else if (gameMode != GameMode.CREATIVE) flying = false;
    }

    // ---- Player ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    /** Ops have every permission; others only those granted. */
    @Override
    public boolean hasPermission(String permission) {
        // Permission defaults and child nodes are ignored here. On a server ops lack nodes
        // registered with a false or not-op default, and non-ops get nodes defaulting to true or
        // not-op.
        return op || permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    double eyeHeight() {
        // Standing and sneaking match the game. In the game swimming, gliding and sleeping lower
        // the eyes to 0.4, which is not modelled here.
        return sneaking ? 1.27 : 1.62;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory::getItemInMainHand;
    }

    /** Puts a copy of the item in the held hotbar slot. */
    @Override
    public void setItemInMainHand(ItemStack item) {
        inventory.setItem(inventory.getHeldItemSlot(), item);
    }

    /** Splits on newlines like a server: each line is one chat message. */
    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) {
            chat.add(line);
            Out.println("[chat -> " + name + "] " + Game.plain(line));
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        lastTitle = title == null ? "" : title;
        lastSubtitle = subtitle == null ? "" : subtitle;
        Out.println("[title -> " + name + "] " + Game.plain(lastTitle) + " | " + Game.plain(lastSubtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (location == null || sound == null) return;
        sounds.add(sound.name());
        Out.println("[sound -> " + name + "] " + sound.name());
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (flying && !flight) flying = false;
        allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    /** Throws IllegalArgumentException when flight is not allowed, as on a server. */
    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Changing mode also sets flight as the game does: creative and spectator may fly, spectators always do. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        if (mode == gameMode) return;
        // No PlayerGameModeChangeEvent is fired, so listeners cannot cancel the change as they can
        // on a server.
        gameMode = mode;
        applyGameModeAbilities();
        Out.println("[gamemode] " + name + " -> " + mode);
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view();
    }

    /** Closes any open container first (InventoryCloseEvent), then fires InventoryOpenEvent; null if cancelled. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (top == null) throw new IllegalArgumentException("inventory cannot be null");
        if (openView != null) closeInventory();
        String title = top instanceof StandInInventory s ? s.getTitle() : "Chest";
        StandInInventoryView view = new StandInInventoryView(this, top, inventory, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        if (openView != null) closeInventory(); // a listener opened another one meanwhile
        openView = view;
        if (top instanceof StandInInventory s) s.viewers().add(this);
        Out.println("[open] " + name + ": " + Game.plain(title));
        return view;
    }

    /** Fires InventoryCloseEvent for an open container; with none open it does nothing. */
    @Override
    public void closeInventory() {
        if (openView == null || closing) return;
        StandInInventoryView view = openView;
        Out.println("[close] " + name);
        closing = true;
        try {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (view.getTopInventory() instanceof StandInInventory s) s.viewers().remove(this);
        if (openView == view) openView = null;
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    /** Component chat: recorded, and printed as legacy text with any hover text and click URL after it. */
    private final class PlayerSpigot extends Player.Spigot {
        @Override
        public void sendMessage(BaseComponent... message) {
            sendMessage(ChatMessageType.CHAT, message);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... message) {
            String legacy = BaseComponent.toLegacyText(message);
            if (position == ChatMessageType.ACTION_BAR) {
                actionBars.add(legacy);
                Out.println("[actionbar -> " + name + "] " + Game.plain(legacy));
                return;
            }
            components.add(message.clone());
            chat.add(legacy);
            StringBuilder line = new StringBuilder("[chat -> ").append(name).append("] ").append(Game.plain(legacy));
            Set<String> hovers = new LinkedHashSet<>();
            Set<String> clicks = new LinkedHashSet<>();
            collectEvents(message, hovers, clicks);
            for (String hover : hovers) line.append(" {hover: ").append(hover).append('}');
            for (String click : clicks) line.append(" {click: ").append(click).append('}');
            Out.println(line.toString());
        }

        @Override
        public void respawn() {
            Game.respawn(StandInPlayer.this);
        }
    }

    private static void collectEvents(BaseComponent[] parts, Set<String> hovers, Set<String> clicks) {
        if (parts == null) return;
        for (BaseComponent part : parts) {
            if (part == null) continue;
            HoverEvent hover = part.getHoverEvent();
            if (hover != null && hover.getAction() == HoverEvent.Action.SHOW_TEXT) {
                StringBuilder text = new StringBuilder();
                for (Content content : hover.getContents()) {
                    if (content instanceof Text t) {
                        Object value = t.getValue();
                        text.append(value instanceof BaseComponent[] c ? BaseComponent.toLegacyText(c)
                                : String.valueOf(value));
                    }
                }
                hovers.add(Game.plain(text.toString()).replace("\n", "\\n"));
            }
            ClickEvent click = part.getClickEvent();
            if (click != null) clicks.add(click.getValue());
            if (part.getExtra() != null) collectEvents(part.getExtra().toArray(new BaseComponent[0]), hovers, clicks);
        }
    }
}
