/*
 * Shows one promotion's headline, HTML description, teaser banner and a status subtitle with a
 * redeem button, all taken from a PromotionLayerInfo given through setPromoData or restored from
 * the saved state. The scroll content stays hidden until the banner download ends, or is shown at
 * once when there is no teaser URL. A Runnable on a Handler starts an UpdateSubtitleTask each
 * second. That task reads or deletes the cached layer state off the main thread and then calls
 * updateSubtitle, which recolours the subtitle, shows or hides the button and stops the polling
 * unless a redeemed countdown is still running. Redeeming needs a confirm dialog, then calls
 * promoData.redeem() and refreshes the status at once.
 */
package com.bratarel.print4d.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.CachedLayerState;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.util.ResizableImageView;

import java.util.Date;

public class PromotionFragment extends Fragment
{

    /**
     * Promotion on display. It is set through setPromoData before the view is created, or read
     * back from "promodata" in onCreateView. Headline, description and banner are hidden when it
     * is null.
     */
    private PromotionLayerInfo promoData;
    private TextView subtitle;
    private Button redeemButton;
    private ResizableImageView banner;
    private ScrollView contentScroll;
    /**
     * Created in onCreateView and posts statusChecker on that thread. onDestroyView, onPause and
     * onResume all expect it to exist.
     */
    private Handler handler;
    /**
     * Delay in milliseconds between two status checks.
     */
    private static final int INTERVAL = 1000;


    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState)
    {
        super.onSaveInstanceState(pSavedInstanceState);
        // Read back under the same key in onCreateView.
        pSavedInstanceState.putParcelable("promodata", promoData);
    }

    @Override
    public void onDestroyView()
    {
        // Stops the polling before the views go away. A task still running then finds subtitle and
        // redeemButton null, and updateSubtitle does nothing.
        handler.removeCallbacks(statusChecker);
        subtitle = null;
        redeemButton = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        handler = new Handler();
        if (pSavedInstanceState != null)
        {
            promoData = pSavedInstanceState.getParcelable("promodata");
        }
        View view = pInflater.inflate(R.layout.promotion_detail_layout, pContainer, false);
        contentScroll = (ScrollView) view.findViewById(R.id.contentScroll);
        // Kept hidden until loadingDone, so the content appears only after the banner has loaded
        // or been skipped.
        contentScroll.setVisibility(View.GONE);
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setBackgroundColor(Color.TRANSPARENT);
        if (promoData != null && promoData.getDescription() != null)
        {
            // The description holds HTML markup and is rendered as styled text.
            description.setText(Html.fromHtml(promoData.getDescription()));
        } else
        {
            description.setVisibility(View.GONE);
        }
        TextView headline = (TextView) view.findViewById(R.id.headline);
        if (promoData != null && promoData.getTitle() != null)
        {
            headline.setText(promoData.getTitle());
        } else
        {
            headline.setVisibility(View.GONE);
        }
        redeemButton = (Button) view.findViewById(R.id.redeemButton);
        // Stays hidden until a status check finds a running promotion that has not been redeemed.
        redeemButton.setVisibility(View.GONE);
        redeemButton.setText(getActivity().getResources().getString(R.string.promotion_redeem_button));
        redeemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pV)
            {
                redeemPressed(pV);
            }
        });
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        Typeface dinRoundProBold = Print4DManager.getCustomBoldTypeface();
        Typeface dinRoundRegular = Print4DManager.getCustomRegularTypeface();
        // Uses the custom bold typeface when there is one; otherwise falls back to the system bold
        // style.
        if (dinRoundProBold != null)
        {
            headline.setTypeface(dinRoundProBold);
            subtitle.setTypeface(dinRoundProBold);
            redeemButton.setTypeface(dinRoundProBold);
        } else
        {
            headline.setTypeface(null, Typeface.BOLD);
            subtitle.setTypeface(null, Typeface.BOLD);
            redeemButton.setTypeface(null, Typeface.BOLD);
        }
        if (dinRoundRegular != null)
        {
            description.setTypeface(dinRoundRegular);
        }
        banner = (ResizableImageView) view.findViewById(R.id.banner);
        if (promoData != null && promoData.getTeaserUrl() != null)
        {
            final String bannerUrl = promoData.getTeaserUrl();
            // The banner is fetched by an AsyncTask, whose onPostExecute calls loadingDone.
            this.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    DownloadImageTask task = new DownloadImageTask();
                    // starten des tasks um daten asynchron zu laden
                    task.execute(bannerUrl);
                }
            });
        } else
        {
            // Without a banner URL, the headline is hidden too and the content is shown straight
            // away.
            banner.setVisibility(View.GONE);
            headline.setVisibility(View.GONE);
            loadingDone();
        }
        // Removing pending callbacks first keeps only one chain of posted checks alive. run()
        // checks at once and posts the next check.
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
        return view;
    }

    @Override
    public void onPause()
    {
        // Polling is paused here; onResume starts it again.
        handler.removeCallbacks(statusChecker);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
    }

    /**
     * Applies one result from UpdateSubtitleTask. When redeemed or expired, the subtitle turns red
     * and the button is hidden; otherwise the subtitle is green and the button shown. Nothing
     * happens once the views have been released.
     */
    private void updateSubtitle(boolean pRedeemed, boolean pExpired, long pRemainingSeconds, String pText)
    {
        if (subtitle != null && redeemButton != null)
        {
            if (pRedeemed || pExpired)
            {
                if (subtitle != null)
                {
                    subtitle.setTextColor(0xffcc0000);
                }
                if (redeemButton.getVisibility() == View.VISIBLE)
                {
                    redeemButton.setVisibility(View.GONE);
                }
            } else
            {
                if (subtitle != null)
                {
                    subtitle.setTextColor(0xff006e2e);
                }
                if (redeemButton.getVisibility() == View.GONE)
                {
                    redeemButton.setVisibility(View.VISIBLE);
                }
            }
            if (subtitle != null)
            {
                subtitle.setText(pText);
            }
            // Polling goes on only while the promotion is redeemed, not expired, with seconds
            // left. Example: redeemed 20 s ago leaves 40 s, so polling continues. A running
            // unredeemed promotion stops after one check until onResume, a new view or
            // redeemAccepted starts it again.
            if (pRemainingSeconds <= 0 || subtitle == null || promoData == null || pExpired || !pRedeemed)
            {
                handler.removeCallbacks(statusChecker);
            }
        }
    }


    /**
     * Each run starts a task with the current promoData and reposts itself after INTERVAL. Polling
     * stops only through removeCallbacks.
     */
    private Runnable statusChecker = new Runnable()
    {
        @Override
        public void run()
        {
            UpdateSubtitleTask task = new UpdateSubtitleTask(promoData);
            task.execute();
            handler.postDelayed(statusChecker, INTERVAL);
        }
    };

    /**
     * Asks for confirmation. The positive button leads to redeemAccepted; the negative one only
     * cancels the dialog.
     */
    private void redeemPressed(View pV)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.promotion_redeem_accept));
        builder.setPositiveButton(getActivity().getResources().getString(R.string.promotion_redeem_button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface pDialog, int pId)
            {
                redeemAccepted();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface pDialog, int pId)
            {
                pDialog.cancel();
            }
        });
        AlertDialog dialog = builder.show();
        // The message view is looked up after show(), because the dialog builds its views only
        // then; the text is then centred.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Records the redemption, then restarts polling so the countdown shows at once.
     */
    private void redeemAccepted()
    {
        promoData.redeem();
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
    }


    /**
     * Loads the teaser bitmap off the main thread from the one URL it is given.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... pUrls)
        {
            return Print4DManager.getBitmapFromURL(pUrls[0]);
        }

        /**
         * Wird nach Beendigung des Laden ausgeführt und setzt das Bild in der Activity
         */
        @Override
        protected void onPostExecute(Bitmap pResult)
        {
            if (banner != null)
            {
                banner.setImageBitmap(pResult);
            }
            loadingDone();
        }
    }

    /**
     * Scrolls to the top, falling back to a smooth scroll when fullScroll reports no movement,
     * then shows the content.
     */
    private void loadingDone()
    {
        if (!contentScroll.fullScroll(ScrollView.FOCUS_UP))
        {
            contentScroll.smoothScrollTo(0, 0);
        }
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * onCreateView reads this value, so it must be set before the view is created. After that,
     * later values are picked up only by the status checks.
     */
    public void setPromoData(PromotionLayerInfo pData)
    {
        promoData = pData;
    }


    /**
     * Works out the status of the promotion passed in when the task is created.
     */
    private class UpdateSubtitleTask extends AsyncTask<Void, Void, CachedLayerState>
    {
        private PromotionLayerInfo promo;

        public UpdateSubtitleTask(PromotionLayerInfo pPromo)
        {
            promo = pPromo;
        }

        @Override
        protected CachedLayerState doInBackground(Void... pParams)
        {
            CachedLayerState layerState = null;
            // For an ended promotion, the cached state is deleted and null is returned; otherwise
            // the cached state is read.
            if (promo.getEndTimestamp() < new Date().getTime())
            {
                promo.deleteCachedLayerState();
            } else
            {
                layerState = promo.getCachedLayerState();
            }
            return layerState;
        }

        @Override
        protected void onPostExecute(CachedLayerState pResult)
        {
            super.onPostExecute(pResult);
            String subtitleText;
            boolean redeemed = false;
            boolean expired = false;
            long remainingSeconds = 0;

            // A non-zero getStateSet means redeemed. The same value is used below as the
            // redemption time in milliseconds.
            if (pResult != null)
            {
                if (pResult.getStateSet() != 0L)
                {
                    redeemed = true;
                }
            }
            // Expiry is checked again against the current time and wins over a redemption.
            if (promo.getEndTimestamp() < new Date().getTime())
            {
                expired = true;
                subtitleText = Print4DManager.getContext().getResources().getString(R.string.promotion_expired);
                subtitleText += " - ";
                CharSequence date = DateFormat.format("E, dd.MM.yy", new Date(promo.getEndTimestamp()));
                subtitleText += date;
            } else if (!redeemed)
            {
                subtitleText = Print4DManager.getContext().getResources().getString(R.string.promotion_running_until);
                subtitleText += " - ";
                CharSequence date = DateFormat.format("E, dd.MM.yy", new Date(promo.getEndTimestamp()));
                subtitleText += date;
            } else
            {
                // A 60-second countdown from the moment of redemption. Example: stateSet 15,000 ms
                // ago gives 60 − 15 = 45, shown as "0:45". 75,000 ms ago gives −15, clamped to 0,
                // so "already redeemed" is shown.
                remainingSeconds = 60 - ((new Date().getTime() - pResult.getStateSet()) / 1000);
                if (remainingSeconds < 0)
                {
                    remainingSeconds = 0;
                }
                // A stateSet later than now gives more than 60 and is treated as 0.
                if (remainingSeconds > 60)
                {
                    remainingSeconds = 0;
                }
                if (remainingSeconds > 0)
                {
                    // Shown as minutes:seconds with two-digit seconds, e.g. 60 gives "1:00".
                    subtitleText = String.format(Print4DManager.getContext().getResources().getString(R.string.promotion_valid_for_minutes), String.format("%d:%02d", remainingSeconds / 60, remainingSeconds % 60));
                } else
                {
                    subtitleText = Print4DManager.getContext().getResources().getString(R.string.promotion_already_redeemed);
                }
            }
            updateSubtitle(redeemed, expired, remainingSeconds, subtitleText);
        }
    }

}
