/*
 * Binds a list of PublishedAssetData to search-result rows, each showing a title and a preview
 * image. A row is inflated only when no convert view is handed in. Its views are cached in a
 * ViewHolder stored as the row's tag, so a reused row skips the view lookups and gets new content.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.PublishedAssetData;

import java.util.List;

public class SearchResultListAdapter extends ArrayAdapter<PublishedAssetData>
{

    /**
     * The same list is handed to the superclass; getView reads items from it by position.
     */
    private List<PublishedAssetData> entries;
    private Activity activity;

    /**
     * Caches one row's image and title views. getView fills its fields directly.
     */
    public static class ViewHolder
    {
        private ImageView previewImgView;
        private TextView title;

        public ViewHolder()
        {
        }

        public ImageView getPreviewImageView()
        {
            return previewImgView;
        }

        public TextView getTitle()
        {
            return title;
        }

        public void setTitle(TextView pTitle)
        {
            title = pTitle;
        }
    }

    public SearchResultListAdapter(Activity pActivity, int pViewResourceId,
                                   List<PublishedAssetData> pEntries)
    {
        super(pActivity, pViewResourceId, pEntries);
        this.entries = pEntries;
        activity = pActivity;
    }

    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {

        View v = pConvertView;

        ViewHolder holder;
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the root element of the XML are
            // not applied.
            v = inflater.inflate(R.layout.search_result_list_row, null);
            holder = new ViewHolder();
            holder.previewImgView = (ImageView) v.findViewById(R.id.previewImg);
            holder.title = (TextView) v.findViewById(R.id.title);
            // The title is capped at two lines, with the same bold typeface fallback as the other
            // screens.
            holder.title.setMaxLines(2);
            Typeface dinRoundProBold = Print4DManager.getCustomBoldTypeface();
            if (dinRoundProBold != null)
            {
                holder.title.setTypeface(dinRoundProBold);
            } else
            {
                holder.title.setTypeface(null, Typeface.BOLD);
            }
            v.setTag(holder);
        } else
        {
            holder = (ViewHolder) v.getTag();
        }
        // A null asset leaves a recycled row showing its earlier content.
        PublishedAssetData asset = entries.get(pPosition);
        if (asset != null)
        {
            holder.title.setText(asset.getAssetTitle());
            String prevUrl = asset.getPreviewUrl();
            if (prevUrl != null && prevUrl.length() > 0)
            {
                Print4DManager.displayImage(prevUrl, holder.previewImgView, R.drawable.ic_launcher);
            }else{
                // With no preview URL, a string built from the position is passed in place of a
                // URL, with the same launcher-icon fallback.
                Print4DManager.displayImage("search no image: " + pPosition,
                        holder.previewImgView, R.drawable.ic_launcher);
            }
        }
        return v;

    }

}
