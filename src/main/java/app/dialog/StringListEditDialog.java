/*
 * Full-screen editor for one text value, with a list of suggestions below the field. Tapping a
 * suggestion copies it into the field. Swiping one reveals a remove button, which reports the text
 * to the remove listener and deletes it from both the list and the adapter. Confirm hands the
 * field's text to the confirm listener and closes; close only dismisses. The list is the caller's
 * own object and is changed in place, and both listeners are set through the package-private
 * setters before the dialog is shown.
 */
package app.dialog;

import app.info.SwipeActionCallback;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorex.papp.R;

import app.model.IntValueListener;

import app.search.StringAdapter;

import app.util.AppLog;
import app.util.AppUtils;

import java.util.List;

public class StringListEditDialog extends DialogFragment {
	private final String initialText;
	/**
	 * Held by reference, so swipe removals change the caller's list and the caller sees them.
	 */
	private final List items;
	private OnItemRemovedListener removeListener;
	private OnTextConfirmedListener confirmListener;

	StringListEditDialog(String initialText, List items) {
		this.initialText = initialText;
		this.items = items;
	}

	/**
	 * Used by the framework when it re-creates the shown dialog. What the dialog was given is gone,
	 * so it closes again (onCreate) and builds no view.
	 */
	public StringListEditDialog() {
		this(null, null);
	}

	private void attachSwipeToDelete(RecyclerView recyclerView, StringAdapter stringAdapter) {
		SwipeActionCallback swipeCallback = new SwipeActionCallback(this.requireActivity());
		// remove button
		swipeCallback.addButton(
				getResources().getColor(R.color.theme_primary), getResources().getString(R.string.action_remove),
				R.drawable.ic_delete_white_36dp,
				new IntValueListener() {
					@Override
					public void onValue(int itemPosition) {
						if (removeListener != null) {
							// The text is read before the removal below, since afterwards the same
							// position points at the next entry. For example, removing position 1
							// of [a, b, c] reports b and leaves [a, c].
							removeListener.onItemRemoved((String) items.get(itemPosition));
						}
						items.remove(itemPosition);
						// items and the adapter are both shortened, so later positions from swipes
						// and clicks still index the entry that is shown.
						stringAdapter.removeItem(itemPosition);
					}
				});

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
				// draw swipe effect for new view position
				swipeCallback.drawSwipedItem(canvas);
			}
		});

		new androidx.recyclerview.widget.ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
	}

	private void onCloseClicked(View view) {
		dismiss();
	}

	private void onConfirmClicked(EditText editText, View view) {
		if (confirmListener != null) {
			// The text goes out as typed, untrimmed and possibly empty; the dialog closes whether
			// or not a listener is set.
			confirmListener.onTextConfirmed(editText.getText().toString());
		}
		dismiss();
	}

	private void onItemClicked(EditText editText, View view, int itemIndex) {
		// Only replaces the field's text; nothing is reported until confirm.
		editText.setText((CharSequence) items.get(itemIndex));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logOnCreate(getClass().getSimpleName());
		setStyle(STYLE_NORMAL, R.style.FullscreenDialog);
		if (items == null) {
			dismiss();
		}
	}

	void setRemoveListener(OnItemRemovedListener listener) {
		this.removeListener = listener;
	}

	void setConfirmListener(OnTextConfirmedListener listener) {
		this.confirmListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logOnCreateView(getClass().getSimpleName());
		super.onCreateView(inflater, container, savedInstanceState);
		if (items == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_dialog_edit_list, container, false);

		EditText editText = view.findViewById(R.id.editName);

		view.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);
		view.findViewById(R.id.confirmButton).setOnClickListener((v) -> onConfirmClicked(editText, v));

		RecyclerView recyclerView = view.findViewById(R.id.planRecyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		recyclerView.addItemDecoration(AppUtils.createDivider(getContext()));
		StringAdapter stringAdapter = new StringAdapter(getContext(), items);
		stringAdapter.setClickListener((v, itemIndex) -> this.onItemClicked(editText, v, itemIndex));

		recyclerView.setAdapter(stringAdapter);
		attachSwipeToDelete(recyclerView, stringAdapter);

		editText.setText(initialText);
		AppUtils.focusAndShowKeyboard(editText);
		return view;
	}

	/**
	 * Called with the removed entry's text before it leaves the list.
	 */
	interface OnItemRemovedListener {
		void onItemRemoved(String item);
	}

	interface OnTextConfirmedListener {
		void onTextConfirmed(String text);
	}

}
