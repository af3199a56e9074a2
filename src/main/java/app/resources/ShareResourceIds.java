/*
 * Groups three integer resource constants as static fields; the class has no behaviour.
 */
package app.resources;

public final class ShareResourceIds {
    public ShareResourceIds() {}

    public static final int iconSizeRes = 2131099803;
    public static final int marginRes = 2131099804;
    public static final int paddingRes = 2131099805;
}
