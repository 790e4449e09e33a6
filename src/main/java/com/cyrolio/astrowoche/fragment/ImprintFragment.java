/*
 * Shows the imprint page in a full-size WebView built in code and loaded from a URL resource.
 * Links followed inside the page are opened in another app through an ACTION_VIEW intent, so the
 * view itself stays on the imprint page. Touch events have their x coordinate rewritten to block
 * horizontal scrolling, and each resume tracks a page view and highlights the menu entry.
 */
package com.cyrolio.astrowoche.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyrolio.android.util.TrackingUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

public final class ImprintFragment extends Fragment {
	private static final String TAG = ImprintFragment.class.getName();
	
	private WebView imprintWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns null when no activity is attached, because then no WebView is created.
		return getImprintWebView();
	}

	@Override
	public void onResume() {
		TrackingUtils.trackAppView(getActivity(), "Impressum");
		AstrowocheUtils.highlightCurrentMenuPosition(getActivity());
		super.onResume();
	}
	
	private WebView getImprintWebView() {
		final Activity activity = getActivity();
		
		if (activity != null) {
			imprintWebView = new WebView(activity);
			imprintWebView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
	
			imprintWebView.setHorizontalScrollBarEnabled(false); 
			// pin the x coordinate to the touch-down position to suppress horizontal scrolling
			imprintWebView.setOnTouchListener(new View.OnTouchListener() {
				// x position of the latest touch-down; move, up and cancel events are rewritten to
				// use it.
				private int downX = 0;
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = (int) event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						event.setLocation(downX, event.getY());
						break;
					}
					// Returning false lets the WebView still handle the changed event, so vertical
					// scrolling and taps keep working.
					return false;
				}
			});
			
			final String url = getResources().getString(R.string.url_imprint);
			
			imprintWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Logs the imprint URL captured above rather than failingUrl.
					Log.w(TAG, String.format("error on loading %s", url));
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // Every link the page navigates to goes to an external app; returning true
			        // stops the WebView from loading it, and if no app can open it the link is
			        // only logged.
			        Uri uri = Uri.parse(url);
			        Intent intent=new Intent(Intent.ACTION_VIEW, uri);
			        try {
			            startActivity(intent);
			        } catch (ActivityNotFoundException e) {
			            Log.w(TAG, String.format("no app opens %s", url), e);
			        }
					return true;
				}
			});
			
			imprintWebView.setBackgroundColor(getResources().getColor(R.color.bg_navigation_drawer_start));
			imprintWebView.loadUrl(url);
			imprintWebView.getSettings().setJavaScriptEnabled(true);
		}
		
		return imprintWebView;
	}
}
