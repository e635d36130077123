package spark.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;

import spark.common.core.ProgressMonitorInterface;

/**
 * Shows the progress of the worker tasks in a progress dialog (a bar with numbers) or a wait dialog
 * (a spinner). Progress may arrive from any thread, often once per byte: it is kept here and one
 * update at a time is posted to the UI thread, which shows it in whichever dialog is open. With no
 * dialog open the values are only kept, and a new dialog starts from them. A user's cancel (only
 * when cancelable) sets cancelled and cancels the running worker tasks.
 */
@SuppressWarnings("deprecation")
public class ProgressMonitor implements ProgressMonitorInterface, Serializable {
	private static final long serialVersionUID = 1L;

	// Dialogs belong to one activity, so they are not kept with the saved state.
	transient ProgressMonitorDialog progressDialog;
	transient WaitDialog waitDialog;

	// Read when a dialog is shown, since Controller sets it after making the dialog.
	boolean cancelable = true;
	volatile boolean cancelled = false;
	volatile String progressText;
	// The message of a task that gives none.
	String progressWorking;

	private volatile int maximum = 0;
	private volatile int current = 0;
	// Guarded by this: an update is waiting on the UI thread, and whether it must set the text.
	private transient boolean updatePending = false;
	private transient boolean textChanged = false;

	public ProgressMonitor() {
		// Translation reads the activity's preferences, so before they exist the text stays English.
		Controller controller = Controller.getInstance();
		progressWorking = (controller != null && controller.displayUtilities != null && controller.clientPreferences != null ?
				controller.displayUtilities.getStringResource("Working") : "Working") + "...";
		progressText = progressWorking;
	}

	@Override
	public void setMaximumProgress(int total) {
		maximum = total;
		postUpdate(false);
	}

	@Override
	public void setProgressMessage(String message) {
		// A null or blank message shows the generic text.
		progressText = message == null || message.trim().isEmpty() ? progressWorking : message;
		postUpdate(true);
	}

	@Override
	public void setCurrentProgress(int progress) {
		current = progress;
		postUpdate(false);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/* Posts at most one update at a time; later calls only change the values it reads. */
	private void postUpdate(boolean text) {
		synchronized (this) {
			textChanged |= text;
			if (updatePending)
				return;
			updatePending = true;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean setText;
				synchronized (ProgressMonitor.this) {
					updatePending = false;
					setText = textChanged;
					textChanged = false;
				}
				if (progressDialog != null) {
					int max = maximum;
					if (progressDialog.progressMax != max)
						progressDialog.setMax(max);
					progressDialog.setProgress(current);
					if (setText)
						progressDialog.setMessage(progressText);
				}
				if (waitDialog != null && setText)
					waitDialog.setMessage(progressText);
			}
		});
	}

	/* A user's cancel: monitored work reads cancelled, and the worker tasks are cancelled. */
	private void cancelByUser() {
		cancelled = true;
		Controller controller = Controller.getInstance();
		if (controller != null && controller.activeTasks != null) {
			// A copy, since a cancelled task removes itself from the list.
			for (Controller.WorkerTask task : new ArrayList<>(controller.activeTasks))
				task.cancel(true);
		}
	}

	/**
	 * What both dialogs share: cancelable is read when shown, and only the user's cancel (back or
	 * the Cancel button) stops the tasks; a cancel() from Controller only closes the dialog.
	 */
	abstract class MonitorDialog extends ProgressDialog {
		private boolean userCancelable;

		MonitorDialog(Context context) {
			super(context);
		}

		@Override
		public void show() {
			userCancelable = cancelable;
			setCancelable(userCancelable);
			setCanceledOnTouchOutside(false);
			if (userCancelable) {
				setButton(DialogInterface.BUTTON_NEGATIVE, Controller.getInstance().displayUtilities.getStringResource("Cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelByUser();
							}
						});
			}
			super.show();
		}

		@Override
		public void onBackPressed() {
			if (userCancelable)
				cancelByUser();
			super.onBackPressed();
		}
	}

	/** A horizontal bar with numbers, starting from the monitor's maximum, count and text. */
	public class ProgressMonitorDialog extends MonitorDialog {
		int progressMax;
		int progressCount;

		public ProgressMonitorDialog(Context context) {
			super(context);
			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setMessage(progressText);
			setMax(maximum);
			setProgress(current);
		}

		@Override
		public void setMax(int max) {
			progressMax = max;
			// An unknown size (a content length of -1) shows a moving bar without numbers.
			boolean unknown = max <= 0;
			setIndeterminate(unknown);
			setProgressNumberFormat(unknown ? null : "%1d/%2d");
			setProgressPercentFormat(unknown ? null : NumberFormat.getPercentInstance());
			super.setMax(unknown ? 0 : max);
		}

		@Override
		public void setProgress(int value) {
			progressCount = value;
			super.setProgress(value);
		}
	}

	/** An indeterminate spinner with the monitor's text. */
	public class WaitDialog extends MonitorDialog {
		public WaitDialog(Context context) {
			super(context);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setIndeterminate(true);
			setMessage(progressText);
		}
	}
}
