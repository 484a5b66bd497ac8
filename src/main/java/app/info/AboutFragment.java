/*
 * Shows a list of about entries with the app version, and opens each entry in the way its item
 * dictates. buildItems builds a fixed list of ten ActionItems whose ids match their positions.
 * InfoDetailFragment rebuilds the same list to look an entry up by id, so the order must stay in
 * step with it. onCreateView reads the arguments and detects a two-pane layout, then setupList
 * hands the list to AboutAdapter. The adapter's click listener starts an intent, runs an action,
 * shows an offline dialog, or shows the entry in the side pane or a detail activity.
 */
package app.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.WhatsNewDialog;

import com.cynorex.papp.DialogHelper;
import com.cynorex.papp.FeedbackActivity;
import com.cynorex.papp.InfoItemDetailActivity;
import com.cynorex.papp.R;
import com.cynorex.papp.WelcomeScreenActivity;

import app.model.ActionItem;

import app.util.AppLog;
import app.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The about fragment which shows app information.
 *
 */
public class AboutFragment extends Fragment {

    /** FAQ item id. */
    public static int faqItemId = 7;

    /** Welcome screen item id. */
    private static int introItemId = 8;

    /** True if we need to remove intro item. */
    private boolean removeIntro;

    /** True if two pane layout. */
    private boolean hasDetailPane;

    /**
     * Builds licence text HTML blob.
     */
    private static String buildLicensesHtml(Context ctx) {
        // The page starts with one heading, and each file in the licenses asset folder adds its
        // own section below it.
        StringBuilder sb = new StringBuilder("<h1>" + ctx.getString(R.string.licences) + "</h1>");
        try {
            String[] files = ctx.getAssets().list("licenses");
            // Tracks the first file so that the separator goes only between sections and never
            // before the first one.
            boolean first = true;
            for (String f : files) {
                if (first) {
                    first = false;
                } else {
                    sb.append("<br/><hr/>");
                }
                // The section heading drops the last four characters of the file name, so
                // "gson.txt" becomes "gson".
                sb.append("<h3>").append(f, 0, f.length() - 4).append("</h3>\n");
                String txt = AppUtils.readStreamText(ctx.getAssets().open("licenses/" + f));
                // Plain-text line breaks become br tags so that the licence keeps its lines when
                // it is rendered as HTML.
                sb.append(txt.replace("\n", "<br/>"));
            }
        } catch (IOException e) {
            // If a file cannot be read, the error is logged and the sections built so far are
            // still returned.
            AppLog.printException(e);
        }
        return sb.toString();
    }

    /**
     * Returns the about items incl. licences and FAQ.
     */
    public static List<ActionItem> buildItems(Context ctx) {
        // Ids 0 to 9 are given in insertion order, so each id equals its index in a freshly built
        // list. setupList and InfoDetailFragment both rely on this when they index by id.
        List<ActionItem> list = new ArrayList<>();
        list.add(new ActionItem(0, ctx.getResources().getString(R.string.privacy), ctx.getResources().getString(R.string.htmlPrivacy)));
        list.add(new ActionItem(1, ctx.getResources().getString(R.string.disclaimer), ctx.getResources().getString(R.string.htmlDisclaimer)));
        list.add(new ActionItem(2, ctx.getResources().getString(R.string.training), ctx.getResources().getString(R.string.htmlTraining)));
        list.add(new ActionItem(3, ctx.getResources().getString(R.string.contact), ctx.getResources().getString(R.string.htmlContact)));
        list.add(new ActionItem(4, ctx.getResources().getString(R.string.licences), buildLicensesHtml(ctx)));
        list.add(new ActionItem(5, ctx.getResources().getString(R.string.repo), ctx.getResources().getString(R.string.htmlRepo)));
        Intent feedbackIntent = feedbackIntent(ctx);
        list.add(new ActionItem(6, ctx.getResources().getString(R.string.menu_feedback), feedbackIntent));
        // The FAQ item carries a Uri. Without a network the click listener shows the info dialog;
        // otherwise InfoDetailFragment loads the Uri in a WebView.
        list.add(new ActionItem(faqItemId, ctx.getResources().getString(R.string.faq), Uri.parse("https://faq.app-docs.example/faq/")));
        list.add(new ActionItem(introItemId, ctx.getResources().getString(R.string.intro), new Intent(ctx, WelcomeScreenActivity.class)));
        // This item has a Runnable action, so clicking it shows the what's-new dialog instead of a
        // detail page.
        list.add(new ActionItem(9, ctx.getResources().getString(R.string.menu_welcome), () -> openWelcome(ctx)));
        return list;
    }

    /**
     * Returns the feedback intent.
     */
    private static Intent feedbackIntent(Context ctx) {
        return new Intent(ctx, FeedbackActivity.class);
    }

    /**
     * Creates an instance with args.
     */
    public static Fragment newInstance(boolean removeIntro) {
        Fragment f = new AboutFragment();
        Bundle b = new Bundle();
        // onCreateView reads this same key back, so the two strings must match.
        b.putBoolean("should_remove_intro", removeIntro);
        f.setArguments(b);
        return f;
    }

    /**
     * Opens the welcome dialog.
     */
    private static void openWelcome(Context ctx) {
        WhatsNewDialog.show(ctx);
    }

    /**
     * Binds items to a list view.
     */
    private void setupList(RecyclerView recyclerView) {
        List<ActionItem> list = buildItems(getContext());
        if (removeIntro) {
            // The intro item's id equals its index in the list
            list.remove(introItemId);
        }
        // The list passed here has already lost the intro item if removeIntro is set. Later items
        // shift down one place, but clicks still pass item ids rather than positions.
        recyclerView.setAdapter(new AboutAdapter(list, hasDetailPane));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        removeIntro = getArguments().getBoolean("should_remove_intro");

        TextView versionText = root.findViewById(R.id.version);
        versionText.setText(getString(R.string.info_version, AppUtils.getVersionName(getContext())));

        // The detail container is found in the inflated layout only in the two-pane case. That
        // decides whether clicks fill a side pane or launch a separate activity.
        if (root.findViewById(R.id.about_detail_container) != null) {
            hasDetailPane = true;
        }
        setupList(root.findViewById(R.id.info_list));

        return root;
    }

    /**
     * The info adapter.
     */
    public class AboutAdapter extends RecyclerView.Adapter {

        /** Listener for item click. */
        private final View.OnClickListener clickListener = view -> {
            // Each row's tag holds its ActionItem, which bindItem sets.
            ActionItem item = (ActionItem) view.getTag();
            // Checks run in a fixed order: intent, then action, then a Uri with no network. Only
            // items that pass all three reach the detail display, so an item with an intent always
            // starts it.
            if (item.getIntent() != null) {
                startActivity(item.getIntent());
            } else if (item.getAction() != null) {
                item.getAction().run();
            } else if (item.getUri() != null && !AppUtils.isNetworkAvailable(getContext())) {
                DialogHelper.showInfoDialog(requireActivity());
            } else if (AboutAdapter.this.twoPane) {
                Bundle arguments = new Bundle();
                // The item id travels as item_pos, and InfoDetailFragment uses it as an index into
                // buildItems.
                arguments.putInt("item_pos", item.getId());
                InfoDetailFragment fragment = new InfoDetailFragment();
                fragment.setArguments(arguments);
                // Replace keeps a single detail fragment in the pane, swapping out the previous
                // one.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.about_detail_container, fragment)
                        .commit();
            } else {
                Context context = view.getContext();
                Intent intent = new Intent(context, InfoItemDetailActivity.class);
                intent.putExtra("item_pos", item.getId());
                context.startActivity(intent);
            }
        };

        /** Items. */
        private final List<ActionItem> items;

        /** True if two pane. */
        private final boolean twoPane;

        /**
         * Detail item view holder.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            /** The title. */
            final TextView titleText;

            /**
             * Constructor.
             */
            ItemHolder(View view) {
                super(view);

                titleText = view.findViewById(R.id.info_item);
            }
        }

        /**
         * Constructor.
         */
        AboutAdapter(List<ActionItem> items, boolean twoPane) {
            this.items = items;
            this.twoPane = twoPane;
        }

        /**
         * Binds an item to a view.
         */
        public void bindItem(ItemHolder holder, int position) {
            holder.titleText.setText(items.get(position).getTitle());

            holder.itemView.setTag(items.get(position));
            holder.itemView.setOnClickListener(clickListener);
            // In two-pane mode, binding the first row also clicks it, so the side pane shows the
            // privacy entry without user action. This happens again each time position 0 is
            // rebound.
            if (twoPane && position <= 0) {
                holder.itemView.performClick();
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_list_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }
    }
}
