// Stand-in for Bukkit's Plugin: what the server and other code know of a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    Server getServer();

    Logger getLogger();

    YamlConfiguration getConfig();

    File getDataFolder();

    void onEnable();

    void onDisable();
}
