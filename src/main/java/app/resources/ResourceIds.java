/*
 * Holds one integer resource constant, readable without creating an instance.
 */
package app.resources;

public final class ResourceIds {
    public ResourceIds() {}

    public static final int dialogLayoutRes = 2130903287;
}
