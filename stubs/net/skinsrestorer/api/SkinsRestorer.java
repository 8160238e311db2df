// Stand-in for SkinsRestorer's API: hands out its skin applier.
package net.skinsrestorer.api;

import net.skinsrestorer.api.property.SkinApplier;

/** SkinsRestorer's API, as the SkinsRestorer plug-in offers it. */
public final class SkinsRestorer {

    private final SkinApplier applier;

    public SkinsRestorer(SkinApplier applier) {
        this.applier = applier;
    }

    /** The applier for players of that platform class. */
    public SkinApplier getSkinApplier(Class<?> playerClass) {
        return applier;
    }
}
