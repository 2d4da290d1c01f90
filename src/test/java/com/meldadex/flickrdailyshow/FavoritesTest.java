/*
 * Covers adding to and removing from favourites with sign-in. The add button asks for a sign-in,
 * LoginActivity loads the authorize page into its WebView, and the test plays the callback by
 * handing a URL to the WebView's client. The helpers share the viewer field, so signIn runs before
 * dialog and failed.
 */
package com.meldadex.flickrdailyshow;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FlickrStandIn;
import stubs.StartApp;

public class FavoritesTest extends AppTest {
	ViewActivity viewer;

	// waits for the dialog saying res
	AlertDialog dialog(int res) throws Exception {
		String s = viewer.getString(res);
		// The latest dialog may still be an earlier one, so the wait holds until its message is
		// the wanted text.
		StartApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& s.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s, String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	// add, get asked to sign in, OK: LoginActivity loads the authorize page
	WebView signIn() throws Exception {
		viewer = StartApp.openViewer(StartApp.startMain(), 0);
		viewer.findViewById(R.id.add_to_favorites).performClick();
		dialog(R.string.Need_flickr_login).getButton(BUTTON_POSITIVE).performClick();
		// LoginActivity is built from the very intent the viewer started, so it runs as the app
		// would start it.
		WebView web = Robolectric.buildActivity(LoginActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get().webView;
		StartApp.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return web;
	}

	// a failed sign-in says so and leaves
	void failed(WebView web) throws Exception {
		LoginActivity login = (LoginActivity) web.getContext();
		// The WebView's context is the LoginActivity that owns it, built either in signIn or in
		// the test.
		StartApp.waitFor(login::isFinishing);
		assertTrue(login.isFinishing());
		assertEquals(login.getString(R.string.Sign_in_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInAddAndRemove() throws Exception {
		WebView web = signIn();
		// the user approves: the page redirects to the callback
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header, the callback URL, can be read and
		// passed to the client as the browser would pass it.
		c.setInstanceFollowRedirects(false);
		// True means the client handled the callback itself instead of letting the WebView load
		// it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		// the add is retried
		dialog(R.string.Added_to_favorites);
		assertTrue(((LoginActivity) web.getContext()).isFinishing());
		// The token is held in memory and also stored in the default preferences under oauthToken.
		assertNotNull(DailyShow.oauthToken);
		assertEquals(DailyShow.oauthToken, PreferenceManager.getDefaultSharedPreferences(viewer).getString("oauthToken", null));
		viewer.findViewById(R.id.add_to_favorites).performClick();
		// A second add finds the photo already in favourites; confirming that dialog removes it.
		dialog(R.string.Already_in_favorites).getButton(BUTTON_POSITIVE).performClick();
		dialog(R.string.Removed_from_favorites);
	}

	@Test
	public void refusedTokenAndFailedSignIn() throws Exception {
		// a stored token the stand-in never issued
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("oauthToken", "72157").putString("oauthTokenSecret", "9a1b").commit();
		// The pair is written before the app starts, so it is the current token, and the add still
		// ends in the sign-in prompt.
		WebView web = signIn();
		// a wrong verifier: no access token
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LoginActivity.CALLBACK + "?oauth_verifier=x");
		failed(web);
		// offline: no request token
		ShadowToast.reset();
		// The toast was reset just before, so failed checks the toast of this second attempt and
		// not the first failure's.
		FlickrStandIn.offline = true;
		failed(Robolectric.buildActivity(LoginActivity.class).setup().get().webView);
		// Failed sign-ins leave the stored token in place.
		assertEquals("72157", DailyShow.oauthToken);
	}
}
