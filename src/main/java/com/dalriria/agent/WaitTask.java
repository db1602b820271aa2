package com.dalriria.agent;

import android.app.ProgressDialog;
import android.os.AsyncTask;

// Показывает диалог ожидания, пока Run() выполняется в фоне; onFinish получает "" или текст ошибки
public abstract class WaitTask extends AsyncTask<String, Void, String> {
	private final ProgressDialog progressDialog;

	public WaitTask(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public abstract void Run() throws Exception;

	public abstract void onFinish(String error);

	public final void execute(String message) {
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.execute(message);
	}

	@Override
	protected final String doInBackground(String... params) {
		try {
			Run();
			return "";
		} catch (Exception e) {
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	@Override
	protected final void onPostExecute(String error) {
		progressDialog.dismiss();
		onFinish(error);
	}
}
