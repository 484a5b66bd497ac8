/*
 * Shows one about entry in a WebView, chosen by the item_pos argument. onCreate rebuilds
 * AboutFragment's item list and takes the entry at that index. onCreateView then either loads the
 * entry's Uri, with a progress dialog shown until the page finishes, or renders the entry's HTML
 * for the current night-mode setting.
 */
package app.info;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.cynorex.papp.R;

import app.dialog.ProgressDialog;

import app.model.ActionItem;

import app.util.AppLog;

/**
 * The about detail fragment.
 *
 */
public class InfoDetailFragment extends Fragment {

    private ActionItem item;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logOnCreate(this.getClass().getSimpleName());
        // A missing key or a value of -1 leaves item null, and onCreateView then returns the bare
        // layout.
        if (getArguments().containsKey("item_pos") && getArguments().getInt("item_pos") != -1) {
            item = AboutFragment.buildItems(requireActivity()).get(getArguments().getInt("item_pos"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logOnCreateView(this.getClass().getSimpleName());

        boolean night = false;

        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);

        if (item != null) {
            // The night flag passed to toHtml comes from the UI mode bits of the current
            // configuration.
            int nightModeFlags = requireActivity().getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            night = Configuration.UI_MODE_NIGHT_YES == nightModeFlags;

            WebView webView = rootView.findViewById(R.id.aboutText);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            if (item.getUri() != null) {
                // JavaScript is enabled only for Uri pages. HTML built by the items loads with the
                // WebView default setting.
                webView.getSettings().setJavaScriptEnabled(true);
                // The progress dialog stays up until onPageFinished below dismisses it.
                ProgressDialog.showProgress(getContext());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        ProgressDialog.dismissProgress();
                    }
                });

                String url = item.getUri().toString();
                webView.loadUrl(url);
            } else {
                String html = item.toHtml(night);
                // The charset in the MIME type and the encoding argument both say UTF-8, matching
                // the default set above; the page is taken as is, so '#' and '%' stay text.
                webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
            }
        }

        return rootView;
    }
}
