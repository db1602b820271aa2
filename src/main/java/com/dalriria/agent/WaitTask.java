/*
 * Runs Run() on a background thread behind a progress dialog that cannot be cancelled. The first
 * argument passed to execute becomes the dialog message. On the UI thread the dialog is dismissed
 * and onFinish receives "" on success or the exception text. The lifecycle methods are final, so
 * subclasses cannot skip the dismissal.
 */
package com.dalriria.agent;

import android.app.ProgressDialog;
import android.os.AsyncTask;

// Показывает диалог ожидания, пока Run() выполняется в фоне; onFinish получает "" или текст ошибки
public abstract class WaitTask extends AsyncTask<String, String, String> {
	private final ProgressDialog progressDialog;

	public WaitTask(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public abstract void Run() throws Exception;

	public abstract void onFinish(String error);

	@Override
	protected final void onPreExecute() {
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected final String doInBackground(String... message) {
		publishProgress(message);
		try {
			Run();
			return "";
		} catch (Exception e) {
			// An exception with a null message is reported through toString, so its class name
			// still reaches onFinish.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	@Override
	protected final void onProgressUpdate(String... message) {
		// execute() with no arguments leaves the dialog message unset.
		if (message.length > 0) progressDialog.setMessage(message[0]);
	}

	@Override
	protected final void onPostExecute(String error) {
		progressDialog.dismiss();
		onFinish(error);
	}
}
