/*
 * Builds and shows the app's alert dialogs, each one through AppUtils.createAlertBuilder.
 * showActionDialog can lead into the item dialog. createItemDialog builds that dialog from the
 * database: it loads the plan and any plans whose origin is that plan, then picks the title and
 * message from what it finds. The two info dialogs share the same dismiss and detail-opening
 * handlers and differ only in their message text.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.model.MedicationPlan;
import app.util.AppUtils;

import java.util.List;

public abstract class DialogHelper
{
	static void showActionDialog(Context context, long mId, DialogInterface.OnClickListener callback)
	{
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);
		builder.setTitle(R.string.action_dialog_title)
				.setMessage(R.string.action_dialog_message)
				.setPositiveButton(R.string.ok_button, null);
		if (callback != null)
			builder.setNeutralButton(R.string.yes_button, (dialog, which) -> DialogHelper.showItemDialogFromCallback(context, mId, callback, dialog, which));

		builder.setCancelable(true).show();
	}

	private static void showItemDialogFromCallback(Context context, long planId, DialogInterface.OnClickListener callback, DialogInterface dialog, int which) { DialogHelper.createItemDialog(context, planId, callback).show(); }

	public static void showInfoDialog(Activity activity)
	{
		AppUtils.createAlertBuilder(activity)
				.setTitle(R.string.no_internet_title)
				.setMessage(R.string.no_internet_dialog_msg)
				.setPositiveButton(R.string.ok_button, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
				.setNegativeButton(R.string.how_to_first, (dialogInterface, i) -> openInfoItemDetail(activity, dialogInterface, i))
				.setCancelable(true)
				.show();
	}
	private static void dismissDialog(DialogInterface dialog, int id) { dialog.dismiss();}

	private static void openInfoItemDetail(Activity activity, DialogInterface dialog, int id)
	{
		// Either info dialog opens the detail activity at the same entry, item_pos 0.
		Intent intent = new Intent(activity, InfoItemDetailActivity.class);
		intent.putExtra("item_pos", 0);
		activity.startActivity(intent);
	}

	static void showInfoDialogAlternate(Activity activity)
	{
		AppUtils.createAlertBuilder(activity)
				.setTitle(R.string.no_internet_title)
				.setMessage(R.string.no_internet_dialog_msg2)
				.setPositiveButton(R.string.ok_button, (dialog, which) -> dismissDialog(dialog, which))
				.setNegativeButton(R.string.how_to_first, (dialog, which) -> openInfoItemDetail(activity, dialog, which))
				.setCancelable(true)
				.show();
	}

	public static AlertDialog.Builder createItemDialog(Context context, long mId, DialogInterface.OnClickListener callback)
	{
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(context);

		MedicationDbHelper dbh = MedicationDbHelper.getInstance(context);
		MedicationPlan plan = dbh.getPlan(mId);

		// Plans copied from this one. When there is any copy, only the first is named in the
		// message and the plan's own lock flag is not read.
		List<MedicationPlan> copies = dbh.getPlansByOriginId(mId);

		if (copies.size() > 0)
		{
			MedicationPlan copy = copies.get(0);
			builder.setTitle(R.string.active_dialog_title_from_active_state);
			// The copy's title is HTML-encoded before it goes into the HTML string, so a character
			// such as < in a title shows as text and is not read as markup.
			builder.setMessage(Html.fromHtml(context.getString(R.string.active_dialog_message_from_active_state,TextUtils.htmlEncode(copy.getTitle()))));
		}
		else
		{
			int msgRes = R.string.active_dialog_message_locked;
			// A locked plan gets the lock-state title with the locked message. Otherwise the
			// dialog gets the title_locked title with the unlocked message.
			if (plan.isLockedFlag())
				builder.setTitle(R.string.active_dialog_title_from_lock_state);
			else
			{
				builder.setTitle(R.string.active_dialog_title_locked);
				msgRes = R.string.active_dialog_message_unlocked;
			}
			builder.setMessage(msgRes);
		}

		builder.setCancelable(true)
				.setPositiveButton(R.string.action_close, callback)
				.setNegativeButton(R.string.action_cancel, (dialog, which) -> dismissDialog(dialog, which));

		// The builder is returned without being shown, so callers can change it first.
		// showItemDialogFromCallback calls show on it.
		return builder;
	}
}
