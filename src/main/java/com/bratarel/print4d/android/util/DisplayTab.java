package com.bratarel.print4d.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratarel.print4d.android.R;

import java.util.ArrayList;

/**
 * DisplayTab implementation
 */
@SuppressLint("NewApi")
public class DisplayTab {

    /**
     * One bottom bar tab: an image button centred in a RelativeLayout with a label along the
     * bottom, plus the fragments shown under this tab.
     */
    private RelativeLayout buttonLayer;
    private TextView buttonLabel;
    private ImageButton button;
    /**
     * fragments and fragmentTags are parallel lists: the tag at index i belongs to the fragment at
     * index i.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<String> fragmentTags;
    private Drawable buttonImage, selectedButtonImage;
    private String title;
    private boolean selected;
    private Context context;
    /**
     * Starts at 0, so the first added fragment is the active one until changed.
     */
    private int currentlyActiveFragmentIndex;

    public DisplayTab(Context pContext, Drawable pButtonImage, Drawable pSelectedButtonImage, String pTitle) {
        context = pContext;

        this.buttonImage = pButtonImage;
        this.selectedButtonImage = pSelectedButtonImage;

        this.title = pTitle;

        fragments = new ArrayList<>();
        fragmentTags = new ArrayList<>();

        // The context, images and title must be assigned before this call, because initUI reads
        // them.
        initUI();
    }

    private void initUI() {
        // Button background layer
        buttonLayer = new RelativeLayout(context);

        LinearLayout.LayoutParams layerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The weight only applies when the parent is a LinearLayout. Tabs with equal weight share
        // the bar's space evenly.
        layerLayoutParams.weight = .25f;
        layerLayoutParams.gravity = Gravity.CENTER;
        buttonLayer.setLayoutParams(layerLayoutParams);

        // Button

        button = new ImageButton(context);

        // The button is a 50dp square centred in the layer, and its background drawable is
        // stretched to that size.
        int dp = Print4DLayoutUtils.dpToPx(context, 50);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(dp, dp);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setBackgroundColor(Color.TRANSPARENT);

        // Scalable background for nice display results on different devices
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(buttonImage);
        } else {
            button.setBackgroundDrawable(buttonImage);
        }

        buttonLayer.addView(button, buttonLayoutParams);

        // Button label

        buttonLabel = new TextView(context);

        // The label is 15dp high and pinned to the bottom of the layer, full width, so it can
        // overlap the lower part of the centred button.
        dp = Print4DLayoutUtils.dpToPx(context, 15);
        RelativeLayout.LayoutParams buttonLabelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp);
        buttonLabelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        buttonLabel.setGravity(Gravity.CENTER);
        buttonLabel.setTextColor(context.getResources().getColor(R.color.bottom_bar_text_color));
        // The plain float overload interprets 11 as scaled pixels.
        buttonLabel.setTextSize(11);
        buttonLabel.setText(title);

        buttonLayer.addView(buttonLabel, buttonLabelLayoutParams);
    }

    /**
     * Getter for button layer.
     */
    public RelativeLayout getButtonLayer() {
        return buttonLayer;
    }

    /**
     * Setter for button layer.
     */
    public void setButtonLayer(RelativeLayout buttonLayer) {
        // Only the reference changes. The new layer is not filled with the button and label from
        // initUI.
        this.buttonLayer = buttonLayer;
    }

    /**
     * Getter for button label.
     */
    public TextView getButtonLabel() {
        return buttonLabel;
    }

    /**
     * Setter for button label.
     */
    public void setButtonLabel(TextView buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    /**
     * Getter for actual button.
     */
    public ImageButton getButton() {
        return button;
    }

    /**
     * Setter for actual button.
     */
    public void setButton(ImageButton button) {
        // setSelected paints the background of whichever button is set here.
        this.button = button;
    }

    /**
     * Getter for fragments list.
     */
    public ArrayList<Fragment> getFragments() {
        // This is the live list. Adding through it bypasses fragmentTags and breaks the index
        // pairing, so use addFragment.
        return fragments;
    }

    /**
     * Getter for currently active fragment.
     */
    public Fragment getActiveFragment() {
        // Returns null when the index lies past the end, for example when no fragment has been
        // added.
        return fragments.size() > currentlyActiveFragmentIndex ? fragments.get(currentlyActiveFragmentIndex) : null;
    }

    /**
     * Setter for currently active fragment.
     */
    public void setActiveFragment(Fragment active) {
        // An unknown fragment leaves the active index unchanged.
        int index = fragments.indexOf(active);
        if (index >= 0) {
            currentlyActiveFragmentIndex = index;
        }
    }

    /**
     * Getter for a fragments tag. Important for removing fragments.
     */
    public String getTagForFragment(Fragment fragment) {
        String res = null;

        // Returns null when the fragment is unknown or has no tag at its index.
        int index = fragments.indexOf(fragment);
        if (index >= 0) {
            if (fragmentTags.size() > index) {
                res = fragmentTags.get(index);
            }
        }

        return res;
    }

    /**
     * Adds a new fragment to fragments list. User needs to set the fragments tag.
     */
    public void addFragment(Fragment fragment, String fragmentTag) {
        // Both lists always grow together. A null tag is stored as given.
        this.fragments.add(fragment);
        this.fragmentTags.add(fragmentTag);
    }

    /**
     * Removes a fragment from the fragments list.
     */
    public void removeFragment(Fragment pFragment) {
        // Remove fragment from list if possible
        if (pFragment != null && fragments.contains(pFragment)) {
            // The index is read before removal, because removing shifts later entries down. The
            // tag at that index goes with the fragment.
            int index = fragments.indexOf(pFragment);

            fragments.remove(pFragment);
            fragmentTags.remove(index);

            // Reset currently active fragment if it was the removed one
            if (currentlyActiveFragmentIndex == index) {
                // Falls back to the first fragment, or to no active fragment if the list is now
                // empty.
                currentlyActiveFragmentIndex = 0;
            } else if (currentlyActiveFragmentIndex > index) {
                // The active fragment moved down with the later entries.
                currentlyActiveFragmentIndex--;
            }
        }
    }

    /**
     * Getter for button image.
     */
    public Drawable getButtonImage() {
        return buttonImage;
    }

    /**
     * Setter for button image.
     */
    public void setButtonImage(Drawable buttonImage) {
        // Takes effect at the next setSelected call. The button is not repainted now.
        this.buttonImage = buttonImage;
    }

    /**
     * Getter for selected button image.
     */
    public Drawable getSelectedButtonImage() {
        return selectedButtonImage;
    }

    /**
     * Setter for selected button image.
     */
    public void setSelectedButtonImage(Drawable selectedButtonImage) {
        this.selectedButtonImage = selectedButtonImage;
    }

    /**
     * Getter for title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter for title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter for selection state.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Setter for selection state. If set new defined drawables are used to let the button switch from selected to not selected or
     * vice versa.
     */
    public void setSelected(boolean selected) {
        // Swaps only the button background and label colour. The fragments and active index are
        // untouched.
        this.selected = selected;
        if (selected) {
            // setBackground exists from API 16 (Jelly Bean). Older devices use
            // setBackgroundDrawable, which is why NewApi is suppressed on the class.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(selectedButtonImage);
            } else {
                button.setBackgroundDrawable(selectedButtonImage);
            }

            buttonLabel.setTextColor(context.getResources().getColor(R.color.tint_color));
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(buttonImage);
            } else {
                button.setBackgroundDrawable(buttonImage);
            }

            buttonLabel.setTextColor(context.getResources().getColor(R.color.bottom_bar_text_color));
        }
    }

    /**
     * Index for actually active fragment.
     */
    public int getCurrentlyActiveFragmentIndex() {
        return currentlyActiveFragmentIndex;
    }

    /**
     * Set the index for the actual active fragment.
     */
    public void setCurrentlyActiveFragmentIndex(int currentlyActiveFragmentIndex) {
        // No range check. An index at or past the list size makes getActiveFragment return null.
        this.currentlyActiveFragmentIndex = currentlyActiveFragmentIndex;
    }
}
