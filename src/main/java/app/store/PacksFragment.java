/*
 * Lists store packs for one tab, lets the user search them and opens the chosen one. The "TAB"
 * argument picks which BaseStoreFragment list a PackAdapter is built over: the catalog, free,
 * ranked or owned packs. refreshAdapter, refresh and onStoreReady each rebuild that adapter. The
 * activity's shared search field feeds whichever adapter is current through searchWatcher, which
 * onPause detaches and onResume re-attaches. A tap, or a SKU passed in the "productIDGoogle"
 * argument, is turned into a catalog index and handed to PacksPagerFragment through openPack, with
 * the deep link guarded by a handled flag kept in PreferenceStore.
 */
package app.store;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.BaseViewHolder;
import app.util.Logger;
import app.util.PackStatus;
import app.util.PreferenceStore;
import app.util.SkuUtils;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.StoreActivity;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifTextureView;
import pl.droidsonroids.gif.InputSource;

public class PacksFragment extends BaseStoreFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Replaced on every rebuild; searchWatcher reads this field when text changes, so typing
     * filters the adapter currently set on listView rather than the one that existed when the
     * watcher was made.
     */
    private PackAdapter adapter;
    private View restoreButton;
    private ListView listView;
    /**
     * Created in onViewCreated only when the activity has a search field, so it is null whenever
     * searchField is.
     */
    private TextWatcher searchWatcher;
    /**
     * Belongs to StoreActivity and is also used by the pager screen, which is why this fragment
     * detaches its watcher when it pauses.
     */
    private EditText searchField;
    private TextView emptyView;
    /**
     * Set from the "TAB" argument in onViewCreated and overwritten from it again when a deep link
     * is handled; compared against "All", "Free", "Top" and "Own".
     */
    private String tab;

    /**
     * The bundle may carry "TAB" and "productIDGoogle"; a null bundle makes onViewCreated fall
     * back to the "All" tab.
     */
    public static BaseStoreFragment newInstance(Bundle arguments) {
        BaseStoreFragment fragment = new PacksFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * position must be a catalog index, because PacksPagerFragment has one page per catalog entry.
     * Search is closed and its button hidden before the swap; the pager shows the button again
     * when it pauses and the activity has a search field.
     */
    private void openPack(int position) {
        ((StoreActivity) getActivity()).closeSearch();
        ((StoreActivity) getActivity()).setSearchButtonVisible(false);
        getBaseActivity().replaceFragmentWithAnimation(PacksPagerFragment
                        .newInstance(position),
                R.id.container);
    }

    /**
     * Tab mapping here is "All" to catalog, "Free" to free packs and "Own" to packs. Anything else,
     * including "Top" and a null tab, shows ranked packs. Each source is copied because
     * PackAdapter.filter clears and refills the list it is given, which would otherwise empty the
     * store's own lists.
     */
    private void refreshAdapter(TextView emptyView){
        if(!TextUtils.isEmpty(tab) && tab.equals("All")) {
            emptyView.setText(getString(R.string.empty_store));
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getCatalog()));
        }else if(!TextUtils.isEmpty(tab) && tab.equals("Free")) {
            emptyView.setText(getString(R.string.empty_store));
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getFreePacks()));
        }else if(!TextUtils.isEmpty(tab) && tab.equals("Own")) {
            emptyView.setText(getString(R.string.empty_store_own));
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getPacks()));
        }else {
            emptyView.setText(getString(R.string.empty_store));
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getRankedPacks()));
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // Here a null or unknown tab shows the catalog, and "Top" shows ranked packs.
        if(!TextUtils.isEmpty(tab) && tab.equals("Free"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getFreePacks()));
        else if(!TextUtils.isEmpty(tab) && tab.equals("Top"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getRankedPacks()));
        else if(!TextUtils.isEmpty(tab) && tab.equals("Own"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getPacks()));
        else
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getCatalog()));

        // The new adapter has to be set here, or the list keeps showing the old copy.
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The restore button is the only view this fragment registers for clicks. The dialog is
        // shown before restorePurchases starts, so it is up while the restore runs.
        if (v == restoreButton) {
            Logger.info(getClass(), "Restore purchases click!");
            showDownloadDialog(getString(R.string.message_restoring));
            restorePurchases();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_packs_list, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The keyboard is hidden first because the search field may still hold focus when a result
        // is tapped.
        View v = getBaseActivity().getCurrentFocus();

        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // This is the live list the rows show, narrowed by filter, so the tapped position indexes
        // it directly.
        List<ParseObject> filtered = adapter.getItems();
        if (!filtered.isEmpty()) {
            Logger.info(PacksFragment.class, "open pack from search");
            ParseObject filteredObject = filtered.get(position);
            // The pager works in catalog order, so the tapped pack is found there by equality.
            // Example: a search shows two packs and the user taps row 1, which is catalog entry 5,
            // so openPack(5) runs; a pack absent from the catalog gives -1 and nothing opens.
            int index = new ArrayList<>(getCatalog()).indexOf(filteredObject);
            if(index != -1)
                openPack(index);
            // The search is reset in the list the ArrayAdapter shows, so later searches and taps
            // on this adapter still go through it.
            adapter.filter("");
        }else if(!TextUtils.isEmpty(tab) && tab.equals("Free")){
            Logger.info(PacksFragment.class, "open pack free");
            ParseObject parseObjectFree = getFreePacks().get(position);
            int index = getCatalog().indexOf(parseObjectFree);

            Logger.info(getClass(), "index: "+index);
            if(index != -1)
                openPack(index);
        }else if(!TextUtils.isEmpty(tab) && tab.equals("Top")){
            Logger.info(PacksFragment.class, "open pack top");
            ParseObject parseObjectTop = getRankedPacks().get(position);
            int index = getCatalog().indexOf(parseObjectTop);

            Logger.info(getClass(), "index: "+index);
            if(index != -1)
                openPack(index);
        }else if(!TextUtils.isEmpty(tab) && tab.equals("Own")){
            Logger.info(PacksFragment.class, "open pack own");
            ParseObject parseObjectOwn = getPacks().get(position);
            // The owned tab looks the pack up in getAllItems rather than in the catalog.
            int index = getAllItems().indexOf(parseObjectOwn);

            Logger.info(getClass(), "index: "+index);
            if(index != -1)
                openPack(index);
        }else {
            Logger.info(PacksFragment.class, "open pack all");
            // Here the row position is used unchanged as the catalog index.
            openPack(position);
        }
    }

    @Override
    public void onPause() {
        // searchField is null when the activity has no search input, and in that case no watcher
        // was ever created.
        if (searchField != null) {
            searchField.removeTextChangedListener(searchWatcher);

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume because the pack pager replaces the activity title with
        // a pack name.
        getActivity().setTitle(getString(R.string.title_shop));

        // Deep link into a pack, handled once. The flag is set before the lookup, so a SKU that is
        // not found is still marked handled and will not be retried on a later resume. A tab
        // opened without a SKU leaves the flag alone.
        if(getArguments() != null && getArguments().getString("productIDGoogle") != null
                && !PreferenceStore.isDeepLinkHandled(getActivity())) {
            String pack_sku = getArguments().getString("productIDGoogle");

            PreferenceStore.setDeepLinkHandled(getActivity(), true);

            tab = getArguments().getString("TAB");

            ParseObject packPojo = getBillingHelper().findPack(pack_sku);
            if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Free")) {
                List<ParseObject> items = getFreePacks();
                openListedPack(items, packPojo);
            } else if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Top")) {
                List<ParseObject> items = getRankedPacks();
                openListedPack(items, packPojo);
            } else if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Own")) {
                List<ParseObject> items = getPacks();
                openListedPack(items, packPojo);
            } else if (packPojo != null){
                List<ParseObject> items = getCatalog();
                openListedPack(items, packPojo);
            }
        }

        // onViewCreated adds the watcher before the first resume, so it is removed before being
        // added to keep a single registration. The adapter is rebuilt from the store lists as they
        // stand at this resume.
        if(searchField != null) {
            Logger.debug(PacksFragment.class, "tab: "+tab);
            refreshAdapter(emptyView);
            listView.setAdapter(adapter);
            searchField.removeTextChangedListener(searchWatcher);
            searchField.addTextChangedListener(searchWatcher);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "All" is the default only when there are no arguments at all. Arguments without "TAB"
        // give a null tab, which refreshAdapter shows as ranked packs.
        tab = (getArguments() != null) ? getArguments().getString("TAB") : "All";
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        refreshAdapter(emptyView);
        // The empty text view shows in place of the list whenever the adapter has no rows, for
        // example when a search matches nothing.
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        restoreButton = view.findViewById(R.id.button_restore);
        restoreButton.setOnClickListener(this);

        // If the activity offers no search input, no watcher is made and this list cannot be
        // searched.
        searchField = ((StoreActivity) getActivity()).getSearchInput();
        if (searchField != null) {
            searchWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: "  Cats " becomes "cats". filter lowercases again, so trimming is
                    // what this step adds.
                    String text = searchField.getText().toString().toLowerCase(Locale.getDefault()).trim();
                    if(adapter != null) {
                        adapter.filter(text);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            searchField.addTextChangedListener(searchWatcher);
        }
    }

    @Override
    public void onStoreReady() {
        // The adapter is rebuilt from the store lists as they stand now; a null or unknown tab
        // shows the catalog here.
        super.onStoreReady();

        if(!TextUtils.isEmpty(tab) && tab.equals("Free"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getFreePacks()));
        else if(!TextUtils.isEmpty(tab) && tab.equals("Top"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getRankedPacks()));
        else if(!TextUtils.isEmpty(tab) && tab.equals("Own"))
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getPacks()));
        else
            adapter = new PackAdapter(getActivity(), new ArrayList<>(getCatalog()));

        listView.setAdapter(adapter);

        // Like onResume, this opens the deep-linked pack only while the link is not handled yet.
        if(getArguments() != null && !PreferenceStore.isDeepLinkHandled(getActivity())) {
            // This path reads the handled flag but never sets it. When findPack returns null, the
            // method returns before opening anything.
            String pack_sku = getArguments().getString("productIDGoogle");
            tab = getArguments().getString("TAB");
            ParseObject packPojo = getBillingHelper().findPack(pack_sku);
            List<ParseObject> items;
            if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Free"))
                items = getFreePacks();
            else if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Top"))
                items = getRankedPacks();
            else if (packPojo != null && !TextUtils.isEmpty(tab) && tab.equals("Own"))
                items = getPacks();
            else if (packPojo != null)
                items = getCatalog();
            else
                return;

            openListedPack(items, packPojo);
        }
    }

    /**
     * A deep-linked pack opens at its catalog place, and only when the tab's list holds it.
     */
    private void openListedPack(List<ParseObject> items, ParseObject pack) {
        // Example: a pack at row 2 of the free list and entry 7 of the catalog opens at 7. A pack
        // missing from the tab's list gives -1 and nothing opens, even when the catalog holds it.
        int index = items.contains(pack) ? getCatalog().indexOf(pack) : -1;
        if (index != -1)
            openPack(index);
    }

    /**
     * The list handed to the constructor is the same object ArrayAdapter displays. filter edits it
     * in place and notifyDataSetChanged redraws the rows.
     */
    private class PackAdapter extends ArrayAdapter<ParseObject> {

        /**
         * Same list object the ArrayAdapter holds; only filter changes its contents.
         */
        private List<ParseObject> items;
        // unfiltered copy of the items, used for filtering
        private ArrayList<ParseObject> allItems;

        public PackAdapter(Context context, List<ParseObject> packs) {
            // Resource 0 is never inflated, because getView below inflates its own row layout.
            super(context, 0, packs);

            items = packs;
            allItems = new ArrayList<>();
            // Add all items initially
            allItems.addAll(items);
        }

        /**
         * Rebuilds items from allItems. An empty query restores every pack; otherwise a pack is
         * kept when any of its tags or its packName contains the query, ignoring case. Example:
         * the query "cat" keeps a pack tagged "Cats" and a pack named "Wildcat", in allItems
         * order.
         */
        private void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            items.clear();

            if(charText.length() == 0)
                items.addAll(allItems);
            else {
                for(ParseObject pack : allItems) {
                    // Null entries in allItems are skipped and never shown in a filtered result.
                    if(pack != null) {
                        String pack_name = (String) pack.get("packName");
                        List<String> tags = pack.getList("tags");

                        if(tags != null && tags.size() > 0) {
                            // A pack that occurs twice in allItems is added only once.
                            if(items.contains(pack)) continue;
                            for(String tag : tags) {
                                tag = tag.toLowerCase(Locale.getDefault());
                                if(tag.contains(charText)) {
                                    items.add(pack);
                                    break;
                                }
                            }
                        }

                        // A pack already added through a tag skips the name check, so it appears
                        // at most once.
                        if(items.contains(pack)) continue;
                        // A pack with no name and no matching tag is left out.
                        if(TextUtils.isEmpty(pack_name)) continue;
                        if(pack_name.toLowerCase(Locale.getDefault()).contains(charText)) {
                            Logger.info(getClass(), "pack name: "+pack_name);
                            items.add(pack);
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy; onItemClick relies on it matching the rows on screen.
         */
        public List<ParseObject> getItems() {
            return items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackViewHolder holder;

            // Rows are recycled. A row is inflated and given a holder only when ListView has none
            // to reuse, and the holder rides in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout
                                .list_item_store,
                        parent, false);
                holder = new PackViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PackViewHolder) convertView.getTag();
            }

            ParseObject pack = getItem(position);
            holder.bind(pack);

            return convertView;
        }

        private class PackViewHolder extends BaseViewHolder<ParseObject> {

            private GifTextureView gifView;
            private GifImageView imageView;
            private TextView nameView;
            private TextView priceView;
            /**
             * The pack last bound to this row; the thumbnail callback compares against it to drop
             * data for a pack the row no longer shows.
             */
            private ParseObject pack;
            private TextView labelView;

            public PackViewHolder(View itemView) {
                super(itemView);

                gifView = itemView.findViewById(R.id.pack_gif_image_view);
                imageView = itemView.findViewById(R.id.pack_image_view);
                nameView = itemView.findViewById(R.id.pack_text_view);
                priceView = itemView.findViewById(R.id.price_text_view);
                labelView = itemView.findViewById(R.id.label_text_view);
            }

            public void bind(ParseObject object) {
                this.pack = object;

                ParseFile thumbnailFile = (ParseFile) pack.get("thumbnail");

                if (thumbnailFile != null) {

                    // A URL ending in ".gif" is played in the GIF view; any other thumbnail is
                    // decoded as a bitmap.
                    final boolean isGif = thumbnailFile.getUrl().endsWith(".gif");

                    // Visibility is switched before the download starts, so the row uses the right
                    // view at once.
                    if (isGif) {
                        imageView.setVisibility(View.INVISIBLE);
                        gifView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        gifView.setVisibility(View.INVISIBLE);
                    }

                    // The download runs in the background, and its callback may arrive after the
                    // row has been rebound to another pack.
                    thumbnailFile.getDataInBackground(new GetDataCallback() {

                        @Override
                        public void done(byte[] data, ParseException e) {
                            // The row may show another pack by now.
                            if (pack != object) return;
                            if (e == null) {
                                if (isGif) {
                                    gifView.setInputSource(new InputSource.
                                            ByteArraySource(data));
                                } else {
                                    imageView.setImageBitmap(BitmapFactory.decodeByteArray
                                            (data, 0, data.length));
                                }
                            } else {
                                // A failed load only prints the trace; the row keeps whatever its
                                // image views already held.
                                e.printStackTrace();
                            }
                        }

                    });
                } else {
                    // A pack without a thumbnail shows the app icon in the plain image view.
                    imageView.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.INVISIBLE);
                    imageView.setImageResource(R.drawable.icon_app);
                }

                nameView.setText(pack.getString("packName"));
                // Selecting the view is what lets a TextView with marquee ellipsizing scroll a
                // long name.
                nameView.setSelected(true);

                String sku = pack.getString("productIDGoogle");
                // getStatusText belongs to the enclosing fragment and turns the pack's SKU into
                // the text shown in the price slot.
                priceView.setText(getStatusText(sku));

                labelView.setVisibility(View.VISIBLE);

                // At most one label shows, chosen in this order: featured, then limited time, then
                // new. A pack with none of these hides the label.
                if (SkuUtils.isFeatured(pack)) {
                    labelView.setText(R.string.label_featured);
                } else if (PackStatus.isLimitedTime(pack)) {
                    labelView.setText(R.string.label_limited_time);
                } else if (SkuUtils.isNew(pack)) {
                    labelView.setText(R.string.label_new);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }

        }

    }

}
