/*
 * Lists page bitmaps with their page numbers and opens a tapped page full screen inside bottomBar.
 * A row tap copies its drawable and number into the overlay and calls setOverlayHidden(false),
 * which shows bottomBar, disables the navigation buttons, sets brightness to 1.0 and enters
 * immersive fullscreen. Tapping the full-screen image, or the system navigation bar coming back,
 * calls setOverlayHidden(true) to undo all of this and restore the saved brightness. Both paths
 * write the window's brightness and system UI flags.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Page list whose taps open one page in the bottomBar overlay. setOverlayHidden(true) hides the
 * overlay, and setOverlayHidden(false) shows it.
 */
public class PreviewAdapter extends RecyclerView.Adapter implements View.OnSystemUiVisibilityChangeListener {
    private final Activity activity;
    /**
     * Read by position and cast to Bitmap in bindPage.
     */
    private final List pages;
    private final LinearLayout bottomBar;
    private final ImageView pageImage;
    private final TextView pageNumberText;
    /**
     * Last flags seen by onSystemUiVisibilityChange, starting at 0, kept to tell which flags
     * changed.
     */
    int systemUiVisibility;
    private final Button[] navButtons;
    private float originalBrightness = 0.0f;
    /**
     * A single listener instance, set on the overlay image in the constructor.
     */
    private final View.OnClickListener toggleListener = (v) -> this.onToggleClick(v);

    public PreviewAdapter(Activity activity, List pages, LinearLayout bottomBar, Button[] navButtons) {
        this.activity = activity;
        this.pages = pages;
        this.bottomBar = bottomBar;
        this.navButtons = navButtons;
        this.pageImage = bottomBar.findViewById(R.id.full_screen_image);
        this.pageNumberText = bottomBar.findViewById(R.id.page_number_text);
        // Saved before the first setOverlayHidden call so true can restore it; false forces
        // brightness to 1.0.
        this.originalBrightness = activity.getWindow().getAttributes().screenBrightness;
        // Starts with the overlay closed, the buttons enabled and the system bars showing.
        setOverlayHidden(true);
        pageImage.setOnClickListener(toggleListener);
        // Registered on the decor view so that a swipe bringing back the navigation bar closes the
        // overlay.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    private View.OnClickListener createPageClickListener(Drawable d, int position) {
        return (v) -> this.onPageClick(d, position, v);
    }

    private void onPageClick(Drawable d, int position, View v) {
        showPage(d, position);
    }

    private void onToggleClick(View v) {
        setOverlayHidden(true);
    }

    private void showPage(Drawable d, int position) {
        pageImage.setImageDrawable(d);
        pageNumberText.setText(activity.getString(R.string.page_number, (position + 1)));
        setOverlayHidden(false);
    }

    public void bindPage(PreviewViewHolder holder, int position) {
        View row = holder.itemView;
        holder.pageImage.setImageBitmap((Bitmap) pages.get(position));
        holder.pageNumber.setText(activity.getResources().getString(R.string.page_number, (position + 1)));
        // The listener captures the drawable the row's image view holds right after
        // setImageBitmap, so the overlay shows that same image.
        holder.itemView.setOnClickListener(createPageClickListener(holder.pageImage.getDrawable(), position));
        // Extra bottom padding is applied only on the last page, on top of the layout's own; a
        // holder bound again, or reused for another page, starts from the layout's padding.
        int extra = (position + 1) == pages.size() ? (int) activity.getResources().getDimension(R.dimen.page_padding) : 0;
        row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), holder.layoutPaddingBottom + extra);
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View pageView = inflater.inflate(R.layout.list_page, parent, false);
        return new PreviewViewHolder(pageView);
    }

    void setOverlayHidden(boolean hidden) {
        // Closing clears all flags (0) so the bars return; opening hides the status and navigation
        // bars in immersive mode, where a swipe brings them back.
        int visibility = hidden ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (hidden) {
            bottomBar.setVisibility(View.GONE);
            for (Button b : navButtons) {
                b.setEnabled(true);
            }
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            for (Button b : navButtons) {
                b.setEnabled(false);
            }
        }
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        // Brightness is raised to full only while a page is open.
        layout.screenBrightness = hidden ? originalBrightness : 1.0f;
        activity.getWindow().setAttributes(layout);
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PreviewViewHolder) holder, position);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // XOR of the previous and new flags marks what changed. The overlay closes only when
        // HIDE_NAVIGATION has just been cleared, as when the user swipes the bar back. The
        // callback triggered by setOverlayHidden(true) itself finds that flag already cleared, so
        // it does not loop.
        int diff = systemUiVisibility ^ visibility;
        systemUiVisibility = visibility;
        if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            setOverlayHidden(true);
        }
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {
        private final ImageView pageImage;
        private final TextView pageNumber;
        private final int layoutPaddingBottom;

        public PreviewViewHolder(View view) {
            super(view);
            // Read before any bind changes the padding, so it holds the layout's own bottom
            // padding.
            layoutPaddingBottom = view.getPaddingBottom();
            pageImage = view.findViewById(R.id.page_image);
            pageNumber = view.findViewById(R.id.page_number);
        }
    }
}
