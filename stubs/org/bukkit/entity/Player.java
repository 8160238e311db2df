// Stand-in for Bukkit's Player: a connected player, its state, and what its client is shown.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A player. Its name is its game profile's name. What its client would see is printed through the
 * server as it happens, prefixed by the name the client logged in with, without colour codes.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {

    private static final double MAX_HEALTH = 20.0;
    private static final Pattern SKIN_URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final String loginName;
    private final boolean op;
    private GameProfile profile;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private double health = MAX_HEALTH;
    private int foodLevel = 20;
    private float saturation = 5f;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    /** Each effect with the tick count it has left. */
    private final Map<PotionEffect, Integer> effects = new LinkedHashMap<>();
    private WeatherType weather;
    private final Set<UUID> hidden = new HashSet<>();
    private String displayName;
    private String playerListName;
    private List<String> commands = List.of();
    private Block signEditor;

    public Player(Server server, GameProfile profile, Location location, boolean op) {
        super(server, profile.getId(), location, profile.getName());
        this.profile = profile;
        this.loginName = profile.getName();
        this.op = op;
        this.displayName = profile.getName();
        this.playerListName = profile.getName();
    }

    // --- identity ---------------------------------------------------------------------------

    /** The game profile, reached by the plug-in as a no-argument method returning it. */
    public GameProfile getProfile() {
        return profile;
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setPlayerListName(String name) {
        playerListName = name;
    }

    /** A copy of the game profile in Paper's form; edits take effect through setPlayerProfile. */
    public PlayerProfile getPlayerProfile() {
        List<ProfileProperty> copied = new ArrayList<>();
        for (Property p : profile.getProperties().get("textures")) {
            copied.add(new ProfileProperty(p.name(), p.value(), p.signature()));
        }
        return new PlayerProfile(profile.getName(), copied);
    }

    /** Replaces the game profile's name and properties with the given profile's. */
    public void setPlayerProfile(PlayerProfile changed) {
        GameProfile next = new GameProfile(profile.getId(), changed.getName());
        for (ProfileProperty p : changed.getProperties()) {
            next.getProperties().put(p.getName(), new Property(p.getName(), p.getValue(), p.getSignature()));
        }
        profile = next;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    public boolean isOnline() {
        return getServer().getPlayer(getUniqueId()) == this;
    }

    // --- permissions and messages -------------------------------------------------------------

    /** An own grant or negation first, then the permission's plugin.yml default, else op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean own = permissions.get(permission);
        return own != null ? own : getServer().permissionDefault(permission, op);
    }

    /** A grant (true) or negation (false) of this player's own. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void sendMessage(String message) {
        see(message);
    }

    /** Prints a line of what this player's client shows. */
    public void see(String text) {
        for (String line : ChatColor.stripColor(text).split("\n")) {
            getServer().output(loginName + ": " + line);
        }
    }

    public void kickPlayer(String message) {
        see("[kicked] " + message.replace("\n", " / "));
        getServer().disconnect(this);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        see("[title] " + title + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        see("[sound] " + sound.name() + " at " + at);
    }

    /** Bungee chat components, such as the action bar. */
    public Spigot spigot() {
        return new Spigot();
    }

    /** Spigot's chat component methods of a player. */
    public class Spigot {

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            see("[" + type.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ') + "] "
                    + BaseComponent.toPlainText(components));
        }
    }

    // --- visibility ---------------------------------------------------------------------------

    public void hidePlayer(Plugin plugin, Player other) {
        hidden.add(other.getUniqueId());
    }

    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    // --- body ---------------------------------------------------------------------------------

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public double getMaxHealth() {
        return MAX_HEALTH;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** As on a server: creative may fly, spectator flies, the other modes lose flight. */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || allowFlight && flying;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Taking flight away also ends a flight, as on a server. */
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    /** Only a player allowed to fly can be set flying. */
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float speed) {
        walkSpeed = speed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public void setFlySpeed(float speed) {
        flySpeed = speed;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.keySet());
    }

    /** Replaces any effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        removePotionEffect(effect.getType());
        effects.put(effect, effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.keySet().removeIf(e -> e.getType() == type);
    }

    public void setPlayerWeather(WeatherType type) {
        weather = type;
    }

    public void resetPlayerWeather() {
        weather = null;
    }

    /** Opening a screen replaces an open sign editor. */
    @Override
    public Inventory openInventory(Inventory inventory) {
        Inventory opened = super.openInventory(inventory);
        if (opened != null) {
            if (signEditor != null) {
                signEditor = null;
                see("[sign editor closed]");
            }
            see("[screen] " + inventory.getType() + " " + inventory.getTitle());
        }
        return opened;
    }

    // --- stand-in bookkeeping -----------------------------------------------------------------

    /** The sign whose editor is open, or null. */
    public Block getSignEditor() {
        return signEditor;
    }

    public void setSignEditor(Block sign) {
        signEditor = sign;
    }

    /** The command names the server sent to the client at join. */
    public void setCommands(Collection<String> sent) {
        commands = List.copyOf(sent);
    }

    /** One server tick: effects run down and fire burns out. */
    public void tick() {
        effects.replaceAll((effect, left) -> left - 1);
        effects.values().removeIf(left -> left <= 0);
        if (getFireTicks() > 0) {
            setFireTicks(getFireTicks() - 1);
        }
    }

    /** The state and client view, one line per topic, for the console's show. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        List<String> hiddenNames = new ArrayList<>();
        for (Player other : getServer().getOnlinePlayers()) {
            if (!canSee(other)) {
                hiddenNames.add(other.getName());
            }
        }
        out.add("name " + getName() + " (logged in as " + loginName + ", id " + getUniqueId() + "), display "
                + displayName + ", list " + playerListName + ", skin " + skinUrl());
        out.add("at " + getLocation() + ", velocity " + getVelocity() + ", fall distance " + getFallDistance());
        out.add("health " + health + "/" + MAX_HEALTH + ", food " + foodLevel + ", saturation " + saturation
                + ", fire ticks " + getFireTicks());
        out.add("game mode " + gameMode + ", allow flight " + allowFlight + ", flying " + flying + ", gravity "
                + hasGravity() + ", walk speed " + walkSpeed + ", fly speed " + flySpeed);
        out.add("weather " + (weather == null ? "the server's" : weather) + ", effects " + getActivePotionEffects());
        out.add("hand " + getInventory().getItemInMainHand() + ", off hand " + getInventory().getItemInOffHand()
                + ", armour " + java.util.Arrays.toString(getInventory().getArmorContents()) + ", "
                + stacksHeld() + " stacks held");
        out.add("open screen " + (getOpenInventory() == null ? "none"
                : getOpenInventory().getType() + " " + getOpenInventory().getTitle())
                + ", sign editor " + (signEditor == null ? "closed" : "open"));
        out.add("hidden players " + hiddenNames + ", commands " + commands);
        return out;
    }

    private int stacksHeld() {
        int held = 0;
        for (int i = 0; i < getInventory().getSize(); i++) {
            held += getInventory().getItem(i) == null ? 0 : 1;
        }
        return held;
    }

    /** The skin URL in the profile's textures, or none. */
    private String skinUrl() {
        for (Property p : profile.getProperties().get("textures")) {
            Matcher m = SKIN_URL.matcher(new String(Base64.getDecoder().decode(p.value()), StandardCharsets.UTF_8));
            if (m.find()) {
                return m.group(1);
            }
        }
        return "none";
    }
}
