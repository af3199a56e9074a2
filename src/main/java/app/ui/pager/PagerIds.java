/*
 * Exposes the pager_layout view id from the free_leaves R class as a constant.
 */
package app.ui.pager;

public final class PagerIds {
  public static final int pagerLayoutId = com.zenretia.snapon.free_leaves.R.id.pager_layout;
}
