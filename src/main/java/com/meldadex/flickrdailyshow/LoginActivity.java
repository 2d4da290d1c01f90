/*
 * Signs in to Flickr with OAuth. A worker thread gets a request token and loads the authorize page
 * into a WebView. When the page redirects to CALLBACK, a second thread trades the verifier for an
 * access token, stores it in DailyShow's statics and in preferences, and then sends 1001 to
 * callbackHandler. requestToken is set before the page loads, so it exists when the redirect
 * arrives. Any failure shows a toast and closes the screen.
 */
package com.meldadex.flickrdailyshow;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

/**
 * Signs in to Flickr with OAuth: the authorize page in a WebView, then the access token is stored
 * and 1001 is sent to callbackHandler.
 */
public class LoginActivity extends Activity {
	/**
	 * The same value is sent with the request token call and matched as a prefix of redirect URLs.
	 */
	static final String CALLBACK = "flickrdailyshow://oauth";
	public static Handler callbackHandler;
	OAuthToken requestToken;
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK)) {
					// Any other URL is left to the WebView to load as usual.
					return false;
				}
				// Returning true keeps the WebView from trying to load the custom scheme.
				fetchAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		setContentView(webView);
		new Thread() {
			@Override
			public void run() {
				try {
					OAuthInterface oauth = DailyShow.oauthConsumer.getOAuthInterface();
					requestToken = oauth.getRequestToken(CALLBACK);
					final String url = oauth.buildAuthenticationUrl(Permission.WRITE,
							requestToken).toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(url);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					fail();
				}
			}
		}.start();
	}

	void fetchAccessToken(final String verifier) {
		new Thread() {
			@Override
			public void run() {
				try {
					OAuth auth = DailyShow.oauthConsumer.getOAuthInterface().getAccessToken(
							requestToken.getOauthToken(), requestToken.getOauthTokenSecret(),
							verifier);
					// Setting the statics makes the sign-in visible at once, and the stored
					// preferences let loadSettings restore it later.
					DailyShow.oauthToken = auth.getToken().getOauthToken();
					DailyShow.oauthTokenSecret = auth.getToken().getOauthTokenSecret();
					PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
							.putString("oauthToken", DailyShow.oauthToken)
							.putString("oauthTokenSecret", DailyShow.oauthTokenSecret).commit();
					// Nothing is sent when no screen has set a handler.
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(1001);
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					fail();
				}
			}
		}.start();
	}

	/**
	 * Called from worker threads, so the toast and finish are posted to the UI thread.
	 */
	void fail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, R.string.Sign_in_failed, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}
}
