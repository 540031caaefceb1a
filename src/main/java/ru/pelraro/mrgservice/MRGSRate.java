/*
 * The setters change the texts before open or showFeedback runs, and both build their dialogs on
 * the context that MRGService holds. An AlertDialog needs an activity context to show, and
 * MRGService holds one after its onStart.
 */
package ru.pelraro.mrgservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The rate-it alert (rate, feedback, cancel) and the feedback form, shown over MRGService's
 * activity with the texts set or the defaults. A sent feedback goes to the MRGS server.
 */
public class MRGSRate {
	/**
	 * The store page that the rate button opens; while it is null, that button only closes the
	 * alert.
	 */
	private String _rateURL;
	private String _alertTitle = "Rate the game";
	private String _alertRateButton = "Rate";
	private String _alertFeedbackButton = "Send feedback";
	private String _alertCancelButton = "Cancel";
	private String _feedBackTitle = "Feedback";
	private String _feedBackEmailTitle = "Your e-mail";
	private String _feedBackSubjectTitle = "Subject";
	private String _feedBackBodyTitle = "Message";
	private String _feedBackSendButton = "Send";
	/**
	 * False by default, so the form has just the e-mail and message fields.
	 */
	private boolean _feedBackSubject = false;

	public static MRGSRate create() {
		return new MRGSRate();
	}

	public void setRateURL(String url) { _rateURL = url; }
	public void setAlertTitle(String text) { _alertTitle = text; }
	public void setAlertRateButton(String text) { _alertRateButton = text; }
	public void setAlertFeedbackButton(String text) { _alertFeedbackButton = text; }
	public void setAlertCancelButton(String text) { _alertCancelButton = text; }
	public void setFeedBackTitle(String text) { _feedBackTitle = text; }
	public void setFeedBackEmailTitle(String text) { _feedBackEmailTitle = text; }
	public void setFeedBackSubjectTitle(String text) { _feedBackSubjectTitle = text; }
	public void setFeedBackBodyTitle(String text) { _feedBackBodyTitle = text; }
	public void setFeedBackSendButton(String text) { _feedBackSendButton = text; }
	/** Whether the feedback form asks for a subject. */
	public void setFeedBackSubject(boolean withSubject) { _feedBackSubject = withSubject; }

	/** Shows the rate-it alert; its feedback button is there only with showFeedback. */
	public void open(boolean showFeedback) {
		// Kept final for the rate listener, which starts the store activity from the same context
		// the alert was built on.
		final Context context = MRGService.instance().getContext();
		// The cancel button's null listener only dismisses the alert; the same cancel text is
		// reused on the feedback form.
		AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle(_alertTitle).setNegativeButton(_alertCancelButton, null)
				.setPositiveButton(_alertRateButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_rateURL != null)
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_rateURL)));
					}
				});
		if (showFeedback)
			alert.setNeutralButton(_alertFeedbackButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The alert has already been dismissed when this runs, so the form replaces it
					// rather than stacking on top of it.
					showFeedback();
				}
			});
		alert.show();
	}

	/** Shows the feedback form: e-mail, the subject when asked for, the message. */
	public void showFeedback() {
		Context context = MRGService.instance().getContext();
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText email = field(form, _feedBackEmailTitle);
		// Null marks a missing subject field, and the send listener then posts an empty subject.
		final EditText subject = _feedBackSubject ? field(form, _feedBackSubjectTitle) : null;
		final EditText body = field(form, _feedBackBodyTitle);
		new AlertDialog.Builder(context).setTitle(_feedBackTitle).setView(form).setNegativeButton(_alertCancelButton, null)
				.setPositiveButton(_feedBackSendButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The texts are read when send is pressed, not when the form is built; the
						// user id is the current one at that moment, or "" when nobody is
						// authorized.
						MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "feedback"), "POST", new MRGSMap(
								"userId", MRGSUsers.instance().getCurrentUserId(), "email", email.getText().toString(),
								"subject", subject == null ? "" : subject.getText().toString(), "body", body.getText().toString())));
					}
				}).show();
	}

	/**
	 * The title is set as a hint, so it shows inside the empty field and disappears once the user
	 * types.
	 */
	private static EditText field(LinearLayout form, String hint) {
		EditText field = new EditText(form.getContext());
		field.setHint(hint);
		form.addView(field);
		return field;
	}
}
