/*
 * Watches typed text and, the first time it contains a registered keyword, shows an info tip in
 * container through AppUtils.showInfoTip. The tip's confirm button opens the info detail screen at
 * the FAQ entry. After one tip, the shown flag stops further checks for this instance. Keywords
 * live in a static map shared by all instances.
 */
package app.util;

import app.info.AboutFragment;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import com.cynorex.papp.InfoItemDetailActivity;
import com.cynorex.papp.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KeywordHintWatcher implements TextWatcher {
    private static class HintResources {
        private final int tipTextRes;
        private final int messageRes;

        public HintResources(int tipTextRes, int messageRes) {
            this.tipTextRes = tipTextRes;
            this.messageRes = messageRes;
        }
    }

    private final Activity activity;
    private final ViewGroup container;
    private final static Map hints = new HashMap();
    private boolean shown = false;

    public KeywordHintWatcher(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // put replaces the entry for an equal key, so building several watchers keeps one entry
        // per keyword string.
        hints.put(activity.getString(R.string.keywordOTM), new HintResources(R.string.hintOTM, R.string.messageOTM));
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (shown) {
            return;
        }
        for (Map.Entry<String, HintResources> hint : (Set<Map.Entry<String, HintResources>>) hints.entrySet()) {
            // The text is lowercased with the German locale, so a keyword matches only if its
            // resource string is lowercase.
            if (s.toString().toLowerCase(Locale.GERMANY).contains(hint.getKey())) {
                shown = true;
                AppUtils.showInfoTip(container, hint.getValue().tipTextRes, hint.getValue().messageRes, R.string.moreInfo, this::openInfoDetail);
                return;
            }
        }

    }

    private void openInfoDetail() {
        Intent intent = new Intent(activity, InfoItemDetailActivity.class);
        intent.putExtra("item_pos", AboutFragment.faqItemId);
        activity.startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
