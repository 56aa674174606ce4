/*
 * Displays a mixed list in which String entries become header rows and every other entry becomes a
 * Bookmark row; getItemViewType chooses by instanceof. Binding stores each row's position as its
 * view tag, and the click listeners read it back to find the entry. A long press starts a
 * selection; while any bookmark is selected, or when no click listener is set, taps toggle
 * selection instead of opening. Each selection change tells the selection listener and rebinds
 * every row, so selected rows show a checkmark and hide their push toggle. setData swaps the list
 * and starts with no selection.
 */
package com.bratarel.print4d.android.adapter;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.ImageViewWithTint;
import com.bratarel.print4d.android.data.Bookmark;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the bookmark list, containing header rows and bookmark rows
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ItemViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_BOOKMARK = 1;

	/**
	 * Holds header Strings mixed with Bookmarks; any entry that is not a String is cast to
	 * Bookmark.
	 */
	private List<Object> data;

	/** Custom typeface */
	private final Typeface dinRoundProBold = Print4DManager.getCustomBoldTypeface();
	private final Typeface dinRoundRegular = Print4DManager.getCustomRegularTypeface();

	/** Currently selected bookmarks */
	private Set<Bookmark> selections;

	/** Listener for general clicks */
	private OnBookmarkClickListener bookmarkClickListener;

	/** Listener for selections */
	private OnBookmarkSelectionListener bookmarkSelectionListener;

	/** Listener for push setting click */
	private OnPushSettingClickListener pushSettingClickListener;

	public BookmarkAdapter(List<Object> data) {
		this.data = data;
		// Starts empty; membership depends on Bookmark's equals and hashCode.
		selections = new HashSet<>(data.size());
	}

	public void setPushSettingClickListener(OnPushSettingClickListener pushSettingClickListener) {
		this.pushSettingClickListener = pushSettingClickListener;
	}

	public void setData(List<Object> data) {
		this.data = data;
		// Old selections are dropped without calling the selection listener.
		selections = new HashSet<>(data.size());
		notifyDataSetChanged();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemViewHolder vh = null;

		switch (viewType) {
			case TYPE_HEADER:
				View hView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarks_separator_row, parent, false);
				vh = new ItemViewHolder(hView);
				break;
			case TYPE_BOOKMARK:
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_list_row, parent, false);
				// Only bookmark rows get click handling; header rows have no listeners.
				view.setOnClickListener(clickListener);
				view.setOnLongClickListener(longClickListener);
				BookmarkViewHolder bvh = new BookmarkViewHolder(view);
				vh = bvh;
				// Taps on the toggle go to this listener rather than the row's click listener.
				bvh.pushSettingView.setOnClickListener(pushClickListener);
				break;
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// The tag is the position at bind time; notifyDataSetChanged and notifyItemRangeChanged
		// rebind rows so their tags stay current.
		holder.itemView.setTag(position);

		switch (getItemViewType(position)) {
			case TYPE_HEADER:
				String brand = (String) data.get(position);
				((TextView) holder.itemView).setText(brand);
				break;
			case TYPE_BOOKMARK:
				onBindBookmarkViewHolder((BookmarkViewHolder) holder, position);
				break;
		}
	}

	private void onBindBookmarkViewHolder(BookmarkViewHolder holder, int position) {
		Bookmark bookmark = (Bookmark) data.get(position);
		holder.populate(bookmark, position);

		boolean isSelected = selections.contains(bookmark);

		holder.itemView.setSelected(isSelected);
		// Hide push toggle if item is selected
		if (isSelected) {
			holder.pushSettingView.setVisibility(View.GONE);
		} else {
			holder.pushSettingView.setVisibility(View.VISIBLE);
			// When the row is selected, the toggle is hidden and its state is left as populate set
			// it.
			holder.pushSettingView.setSelected(bookmark.isPushEnabled());
		}

		// The push toggle gets the same position tag so pushClickListener can find the bookmark.
		holder.pushSettingView.setTag(position);

		if (isSelected) {
			holder.mIcon.setImageResource(R.drawable.checkmark);
			holder.mIcon.setColorFilter(ContextCompat.getColor(holder.mIcon.getContext(), R.color.tint_color));
		} else {
			// Unselected rows keep the image loaded by populate, drawn with a transparent filter.
			holder.mIcon.setColorFilter(ContextCompat.getColor(holder.mIcon.getContext(), android.R.color.transparent));
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position) instanceof String ? TYPE_HEADER : TYPE_BOOKMARK;
	}

	/**
	 * Handles clicks on bookmarks: opens the bookmark, or toggles its selection while a selection exists
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Bookmark b = (Bookmark) data.get(position);

			// Example: with no selection and a click listener set, a tap opens the bookmark; with
			// one bookmark selected, a tap toggles it, and toggling off the last one means the
			// next tap opens again.
			if (selections.size() > 0 || bookmarkClickListener == null) {
				if (selections.contains(b)) {
					selections.remove(b);
				} else {
					selections.add(b);
				}

				if (bookmarkSelectionListener != null) {
					bookmarkSelectionListener.onBookmarkSelected(selections);
				}

				// Rebinds all rows, because any row's checkmark and toggle may change.
				notifyDataSetChanged();
			} else {
				bookmarkClickListener.onBookmarkClick(b, position);
			}
		}
	};
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = (Integer) v.getTag();
			// A long press only adds; on an already selected bookmark the set is unchanged but the
			// listener is still called. Returning true consumes the event.
			selections.add((Bookmark) data.get(position));

			if (bookmarkSelectionListener != null) {
				bookmarkSelectionListener.onBookmarkSelected(selections);
			}

			notifyDataSetChanged();
			return true;
		}
	};

	private View.OnClickListener pushClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a listener, taps on the toggle do nothing.
			if (pushSettingClickListener != null) {
				int position = (Integer) v.getTag();
				Bookmark b = (Bookmark) data.get(position);
				pushSettingClickListener.onBookmarkPushClick(position, b);
			}
		}
	};

	public void setBookmarkClickListener(OnBookmarkClickListener bookmarkClickListener) {
		this.bookmarkClickListener = bookmarkClickListener;
	}

	public void setBookmarkSelectionListener(OnBookmarkSelectionListener bookmarkSelectionListener) {
		this.bookmarkSelectionListener = bookmarkSelectionListener;
	}

	public Set<Bookmark> getSelections() {
		// Returns the adapter's own set, so changes made by the caller show up at the next bind.
		return selections;
	}

	/**
	 * Removes a bookmark from the list and from the selections
	 *
	 * @return true if a bookmark remains in the list, false otherwise
	 */
	public boolean removeBookmark(Bookmark pBookmark) {
		// Example: with [header, A, B] and A removed, idx is 1, the list becomes [header, B], and
		// row 1 onward (one row) is rebound. The return value counts headers too, so [header, A]
		// minus A returns true.
		int idx = data.indexOf(pBookmark);
		notifyItemRemoved(idx);
		data.remove(pBookmark);
		notifyItemRangeChanged(idx, data.size() - idx);
		selections.remove(pBookmark);

		if (bookmarkSelectionListener != null) {
			bookmarkSelectionListener.onBookmarkSelected(selections);
		}

		return data.size() > 0;
	}

	/**
	 * Plain holder used for header rows and as the base of the bookmark holder.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		ItemViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * ViewHolder containing a bookmark
	 */
	private class BookmarkViewHolder extends ItemViewHolder {
		private ImageViewWithTint mIcon;
		private TextView mDate;
		private TextView mTitle;
		private View pushSettingView;

		BookmarkViewHolder(View itemView) {
			super(itemView);

			mIcon = (ImageViewWithTint) itemView.findViewById(R.id.bPreviewImg);

			mTitle = (TextView) itemView.findViewById(R.id.title);
			// Fonts are set once per holder, since holders are reused across rows.
			mTitle.setTypeface(dinRoundProBold);

			mDate = (TextView) itemView.findViewById(R.id.date);
			mDate.setTypeface(dinRoundRegular);

			pushSettingView = itemView.findViewById(R.id.pushSetting);

		}

		private void populate(Bookmark b, int pPos) {
			if (!TextUtils.isEmpty(b.getIconPath())) {
				Print4DManager.displayImage(b.getIconPath(), mIcon, R.drawable.ic_launcher);
			} else {
				// Without an icon path, it passes text built from the row position in place of a
				// path, with the launcher icon as the fallback image.
				Print4DManager.displayImage("bookmark no image: " + pPos, mIcon, R.drawable.ic_launcher);
			}
			// getCreationDate is read as milliseconds, the unit new Date(long) takes.
			mDate.setText(DateFormat.format("E, dd.MM.yyyy kk:mm", new Date(b.getCreationDate())));
			mTitle.setText(b.getTitle());

			pushSettingView.setSelected(b.isPushEnabled());
		}
	}

	/**
	 * Listener interface for general clicks
	 */
	public interface OnBookmarkClickListener {
		void onBookmarkClick(Bookmark pBookmark, int pPosition);
	}

	/**
	 * Listener interface for bookmark selections
	 */
	public interface OnBookmarkSelectionListener {
		void onBookmarkSelected(Set<Bookmark> pSelections);
	}

	/**
	 * Listener for push toggle button
	 */
	public interface OnPushSettingClickListener {
		void onBookmarkPushClick(int pPosition, Bookmark pBookmark);
	}
}
