/*
 * Shows either a web address or an inline HTML message in a WebView under a title, all taken from
 * the launching intent. A spinner dialog is shown once loading starts and dismissed when a page
 * finishes. For one specific title, an extra button opens the same address in an external browser.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dalriria.agent.R;

public class WebActivity extends Activity {
	private WebView webView;
	/**
	 * Created after loading starts, so onPageFinished checks it for null before dismissing.
	 */
	private ProgressDialog waitDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_web);

		findViewById(R.id.imageView_webBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebActivity.this.onBackPressed();
			}
		});
		
		Intent intent = getIntent();
		
		String title = intent.getStringExtra("title");
		final String url = intent.getStringExtra("url");
		
		((TextView) findViewById(R.id.dialog_webview_title)).setText(title);
		
        if (title!=null) {
        	// Matches this one title only, ignoring case.
        	if (title.equalsIgnoreCase("Отчет по представленности")) {
        		Button btn = (Button)findViewById(R.id.dialog_webview_button);
        		btn.setVisibility(View.VISIBLE);
        		btn.setText("Браузер");
        		btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The VIEW action lets the system pick a browser for the address.
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		        		startActivity(intent);					
					}
				});
        	}        
        		
        }
        
		webView = (WebView) findViewById(R.id.dialog_webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setDefaultTextEncodingName("utf-8");
		
		// With no address, the "message" extra is rendered as HTML; the charset comes from the
		// MIME type.
		if ((url==null) || (url.isEmpty())) {
			String message = intent.getStringExtra("message");
			webView.loadData(message, "text/html; charset=utf-8", null);
		} else {
			webView.loadUrl(url);
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String address) {
				if (waitDialog!=null) {
					if (waitDialog.isShowing()) {
			        	// Dismiss errors are ignored, e.g. if the window is already gone.
			        	try {
			        		waitDialog.dismiss();
		                } catch (Exception e) {} 
			       	}
				}				
			}
		});

		waitDialog = new ProgressDialog(this);
		// Cancelable, so the user can dismiss the spinner with back before the page finishes.
		waitDialog.setCancelable(true);
        waitDialog.setIndeterminate(true);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setMessage("Загрузка...");
        // A failing show is ignored so the page can still load.
        try {
        	waitDialog.show();
        } catch (Exception e) {}
        
	}
}
