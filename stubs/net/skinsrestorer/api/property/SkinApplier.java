// Stand-in for SkinsRestorer's SkinApplier: puts a skin on a player's profile, for everyone to see.
package net.skinsrestorer.api.property;

import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Applies skins to Bukkit players and logs whose skin each one was. */
public final class SkinApplier {

    private static final Pattern OWNER = Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]+)\"");

    private final Logger logger;

    public SkinApplier(Logger logger) {
        this.logger = logger;
    }

    /** Replaces the player's textures with the skin's value and signature. */
    public void applySkin(Object player, SkinProperty skin) {
        Player target = (Player) player;
        PropertyMap properties = target.getProfile().getProperties();
        properties.removeAll("textures");
        properties.put("textures", new Property("textures", skin.value(), skin.signature()));
        Matcher owner = OWNER.matcher(new String(Base64.getDecoder().decode(skin.value()), StandardCharsets.UTF_8));
        logger.info("Applied " + (owner.find() ? owner.group(1) + "'s" : "a") + " skin to " + target.getName());
    }
}
