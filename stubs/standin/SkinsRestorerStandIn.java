// Stand-in for the SkinsRestorer plug-in: offers its API, whose applier puts skins on players.
package standin;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinApplier;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named SkinsRestorer. */
public final class SkinsRestorerStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        SkinsRestorerProvider.register(new SkinsRestorer(new SkinApplier(getLogger())));
    }
}
