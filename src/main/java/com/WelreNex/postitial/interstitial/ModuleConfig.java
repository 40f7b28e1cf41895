/*
 * Serializable description of one ad module: size, minimum size, priority, weight, name, enabled
 * flag and a list of nested modules. The list is copied on the way in and on the way out, so the
 * caller's list and any returned list never share storage with the instance.
 */
package com.WelreNex.postitial.interstitial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ModuleConfig implements Serializable {
    private final boolean enabled;
    private int minHeight;
    private int minWidth;
    private final List modules;
    private final String name;
    private final int priority;
    private final int width;
    private final int height;
    private final int weight;

    public ModuleConfig(int priority, int width, String name, int height, int weight, List modules, int autoRefreshRate, int minWidth, int minHeight, boolean enabled) {
        // The arguments replace these 100 values a few lines below, so the stored minimums are
        // always the ones passed in.
        this.minWidth = 100;
        this.minHeight = 100;
        this.enabled = enabled;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.modules = new ArrayList(modules);
        this.weight = weight;
        this.priority = priority;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final int getWidth() {
        return this.width;
    }

    public final List getModules() {
        return new ArrayList(this.modules);
    }

    public final String getName() {
        return this.name;
    }

    public final int getHeight() {
        return this.height;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity is the priority alone: two configs with priority 3 but different names or sizes
        // are equal, and a HashSet keeps only one of them.
        return (o instanceof ModuleConfig) && ((ModuleConfig) o).priority == this.priority;
    }

    public final int getWeight() {
        return this.weight;
    }

    public final int getMinWidth() {
        return this.minWidth;
    }

    public final int getMinHeight() {
        return this.minHeight;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: priority 3 hashes as the string "3", giving 51.
        return String.valueOf(this.priority).hashCode();
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
