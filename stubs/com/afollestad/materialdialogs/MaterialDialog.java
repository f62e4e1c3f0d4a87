/*
 * Stand-in for material-dialogs' MaterialDialog, which cannot run here (it needs the Android support
 * libraries, which no registry reachable here serves): only the members this app calls, handed on to
 * android.app.AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Extends AlertDialog, whereas the library's MaterialDialog is built on a plain Dialog with its
 * own layout; here the title, message and buttons are the platform's, so ShadowAlertDialog can
 * find and click them.
 */
public class MaterialDialog extends AlertDialog {

	protected MaterialDialog(Context context) {
		super(context);
	}

	public abstract static class ButtonCallback {
		public void onPositive(MaterialDialog dialog) {
		}

		public void onNegative(MaterialDialog dialog) {
		}
	}

	public static class Builder {
		private final Context context;
		private CharSequence title, content, positiveText, negativeText;
		private int titleColorRes, positiveColorRes, negativeColorRes, iconRes;
		private float contentLineSpacing = 1f;
		private boolean cancelable = true;
		private ButtonCallback callback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder titleColorRes(int colorRes) {
			titleColorRes = colorRes;
			return this;
		}

		public Builder content(CharSequence content) {
			this.content = content;
			return this;
		}

		public Builder contentLineSpacing(float multiplier) {
			contentLineSpacing = multiplier;
			return this;
		}

		public Builder iconRes(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public Builder positiveText(CharSequence text) {
			positiveText = text;
			return this;
		}

		public Builder positiveColorRes(int colorRes) {
			positiveColorRes = colorRes;
			return this;
		}

		public Builder negativeText(CharSequence text) {
			negativeText = text;
			return this;
		}

		public Builder negativeColorRes(int colorRes) {
			negativeColorRes = colorRes;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder callback(ButtonCallback callback) {
			this.callback = callback;
			return this;
		}

		public MaterialDialog show() {
			final MaterialDialog dialog = new MaterialDialog(context);
			DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (callback == null) {
						return;
					}
					if (which == BUTTON_POSITIVE) {
						callback.onPositive(dialog);
					} else {
						callback.onNegative(dialog);
					}
				}
			};
			dialog.setTitle(title);
			dialog.setMessage(content);
			if (iconRes != 0) {
				dialog.setIcon(iconRes);
			}
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, buttons);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, buttons);
			}
			dialog.setCancelable(cancelable);
			dialog.show();
			int titleId = context.getResources().getIdentifier("alertTitle", "id", "android");
			color((TextView) dialog.findViewById(titleId), titleColorRes);
			color(dialog.getButton(BUTTON_POSITIVE), positiveColorRes);
			color(dialog.getButton(BUTTON_NEGATIVE), negativeColorRes);
			((TextView) dialog.findViewById(android.R.id.message)).setLineSpacing(0, contentLineSpacing);
			return dialog;
		}

		private void color(TextView view, int colorRes) {
			if (colorRes != 0) {
				view.setTextColor(context.getResources().getColor(colorRes));
			}
		}
	}
}
