/*
 * Shows the persisted bookmarks in a vertical RecyclerView, either as a flat list or grouped under
 * brand name headers, and shows a placeholder view when there are none. One action button in the
 * hosting activity has two jobs. With no selection it opens a sort dialog that calls
 * displaySortedBy. With a selection it deletes the selected bookmarks through the bookmark
 * manager, and the callback's bookmark goes to removeBookmarkOnUi. The hosting activity must
 * implement the adapter's click listener and be a HelpAndBookmarksActivity, because the fragment
 * casts it to both.
 */
package com.bratarel.print4d.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.HelpAndBookmarksActivity;
import com.bratarel.print4d.android.adapter.BookmarkAdapter;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Fragment which holds the {@link BookmarkAdapter}
 */
public class BookmarksListFragment extends Fragment {
    public final static String TAG = BookmarksListFragment.class.getSimpleName();
    private View noBookmarksView;
    private BookmarkAdapter adapter;
    /**
     * Item id for the delete entry added to the context menu.
     */
    private static final int DELETE_ID = 1;

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.bookmarks_list_layout, pContainer, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView(view);
    }

    /**
     * Method to setup the recycler view which displays all available {@link com.bratarel.print4d.android.data.Bookmark}
     *
     * @param view The parent view of the recycler view
     */
    private void setupListView(View view) {
        // noBookmarksView and the adapter must both be assigned before displaySortedBy runs,
        // because that method uses them.
        noBookmarksView = view.findViewById(R.id.no_bookmarks_layout);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));

        // The adapter starts empty, and displaySortedBy immediately replaces its data with
        // bookmarks sorted by date, the default order.
        adapter = new BookmarkAdapter(new ArrayList<>());
        listView.setAdapter(adapter);
        displaySortedBy(Bookmark.SortType.BY_DATE);

        try {
            // Rethrows with a message naming the activity. A host that lacks the listener
            // therefore fails when the view is created, not on the first click.
            adapter.setBookmarkClickListener((BookmarkAdapter.OnBookmarkClickListener) getActivity());
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnBookmarkSelectedListener");
        }

        adapter.setBookmarkSelectionListener(new BookmarkAdapter.OnBookmarkSelectionListener() {
            @Override
            public void onBookmarkSelected(Set<Bookmark> selections) {
                // An empty selection restores the sort icon and any selection shows the delete
                // icon, matching the two branches of onActionClick. The null check skips the
                // update once the fragment is detached.
                int icon = selections.size() == 0 ? R.drawable.sort_button_states : R.drawable.action_delete;
                if (getActivity() != null) {
                    ((HelpAndBookmarksActivity) getActivity()).getActionButton().setImageResource(icon);
                }
            }
        });

        adapter.setPushSettingClickListener(new BookmarkAdapter.OnPushSettingClickListener() {
            @Override
            public void onBookmarkPushClick(final int position, final Bookmark bookmark) {
                // Requests the opposite of the bookmark's current push flag. On success the row is
                // refreshed only while the fragment still has a view, because the response may
                // arrive after the view is destroyed.
                ManagerProvider.getBookmarkManager().updateBookmark(bookmark, !bookmark.isPushEnabled(), new RequestCallback<Bookmark>() {
                    @Override
                    public void onResponse(boolean isSuccessful, Bookmark response) {
                        if (isSuccessful && getView() != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sort the displayed {@link com.bratarel.print4d.android.data.Bookmark}s
     *
     * @param pSort The sort type of the bookmarks
     * @see com.bratarel.print4d.android.data.Bookmark.SortType
     */
    public void displaySortedBy(Bookmark.SortType pSort) {
        // A null or empty result shows the placeholder. getAdapterData turns null into an empty
        // list, so the adapter still receives data.
        List<Bookmark> sortedBookmarks = ManagerProvider.getBookmarkManager().getPersistedBookmarks(pSort);
        adapter.setData(getAdapterData(sortedBookmarks, pSort));
        noBookmarksView.setVisibility(sortedBookmarks == null || sortedBookmarks.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Method to handle click on delete button or
     * sort bookmarks
     */
    public void onActionClick() {
        // With nothing selected the button sorts; otherwise it deletes the selected bookmarks.
        if (adapter.getSelections().size() == 0) {
            //Show sorting options
            final CharSequence[] items = {getResources().getString(R.string.sort_date_label),
                    getResources().getString(R.string.sort_brand_label)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.sort_by));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pItem) {
                    Toast.makeText(getContext(), items[pItem], Toast.LENGTH_SHORT).show();
                    // The dialog index is mapped straight to a SortType constant, so the items
                    // array must stay in the enum's constant order: date label first, brand label
                    // second.
                    displaySortedBy(Bookmark.SortType.values()[pItem]);
                }
            });
            builder.create().show();
        } else {
            //Delete selected bookmarks
            ManagerProvider.getBookmarkManager().deleteBookmarks(adapter.getSelections(), new RequestCallback<Bookmark>() {
                @Override
                public void onResponse(boolean isSuccessful, Bookmark response) {
                    removeBookmarkOnUi(response);
                }
            });
        }
    }

    /**
     * Prepare List of {@link com.bratarel.print4d.android.data.Bookmark} for the
     * {@link com.bratarel.print4d.android.adapter.BookmarkAdapter}
     *
     * @param sortedBookmarks List of sorted {@link com.bratarel.print4d.android.data.Bookmark}
     * @param sortType        current selected {@link com.bratarel.print4d.android.data.Bookmark.SortType}
     * @return List with Objects as {@link String} or {@link Bookmark}
     */
    private List<Object> getAdapterData(List<Bookmark> sortedBookmarks, Bookmark.SortType sortType) {
        // Returns an empty list for null or empty input. Because the switch has no default branch,
        // it also returns an empty list for any sort type other than BY_DATE and BY_BRAND.
        List<Object> adapterData = new ArrayList<>();
        if (sortedBookmarks != null && sortedBookmarks.size() > 0) {
            switch (sortType) {
                case BY_DATE:
                    adapterData.addAll(sortedBookmarks);
                    break;
                case BY_BRAND:
                    // A brand name String is inserted before each run of bookmarks whose brand
                    // differs, ignoring case, from the previous bookmark's brand. Seeding last
                    // with the first bookmark and adding its brand up front means the first loop
                    // pass compares that bookmark with itself and adds no second header. Example:
                    // brands X, x, Y give ["X", b1, b2, "Y", b3]. Headers group correctly only if
                    // bookmarks of one brand are adjacent, so the input must already be sorted by
                    // brand.
                    Bookmark last = sortedBookmarks.get(0);
                    adapterData.add(last.getBrandName());
                    for (Bookmark b : sortedBookmarks) {
                        if (!last.getBrandName().equalsIgnoreCase(b.getBrandName())) {
                            adapterData.add(b.getBrandName());
                        }
                        adapterData.add(b);
                        last = b;

                    }
                    break;
            }
        }
        return adapterData;
    }


    @Override
    public void onCreateContextMenu(ContextMenu pMenu, View pV, ContextMenu.ContextMenuInfo pMenuInfo) {
        // add menu item
        pMenu.add(Menu.NONE, DELETE_ID, Menu.NONE, getString(R.string.DELETE)).setAlphabeticShortcut('d');
    }

    /**
     * Remove deleted bookmark from UI and shows no bookmark view if no more
     * {@link com.bratarel.print4d.android.data.Bookmark} available
     *
     * @param bookmark The deleted {@link com.bratarel.print4d.android.data.Bookmark}
     */
    public void removeBookmarkOnUi(Bookmark bookmark) {
        // Skips the update when the fragment is detached, because the deletion callback may arrive
        // after the fragment has left its activity.
        if (getActivity() != null) {
            boolean bookmarksRemain = adapter.removeBookmark(bookmark);
            // display noBookmarksView only if no bookmarks are available
            noBookmarksView.setVisibility(bookmarksRemain ? View.GONE : View.VISIBLE);
        }
    }
}
