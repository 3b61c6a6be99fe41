/*
 * Drives MainActivity under Robolectric against a Site that each test starts and stops. It checks
 * page loading, history, the back key, search, the options menu, favourites and settings through
 * the shadow WebView, dialogs, toasts and started intents. open waits for the home page before any
 * test body runs. Because the shadow WebView runs no page, shows waits for newly loaded data and
 * then calls the WebViewClient's onPageFinished itself.
 */
package com.seltelio.playse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.seltelio.playse.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing, search, menu, favourites and settings, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
	Site site;
	ActivityController<MainActivity> controller;
	MainActivity main;
	WebView web;
	/**
	 * The last loadDataWithBaseURL record that shows has handled. It is compared by identity, so
	 * loading the same url again still counts as new.
	 */
	Object shown;

	@Before
	public void open() throws Exception {
		site = new Site();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		web = main.mwebview;
		shows(Site.HOME);
	}

	@After
	public void close() {
		site.stop();
	}

	/** Waits until the WebView got the page at url, then finishes it as the WebView would. */
	void shows(String url) {
		// Waits for a record that is a different object from the last one handled and whose
		// baseUrl is url, so a reload of the current page is also awaited.
		Site.await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != shown
				&& url.equals(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl));
		shown = shadowOf(web).getLastLoadDataWithBaseURL();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	@Test
	public void startShowsTheStartPageWithTheDefaultSettings() {
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<title>Start - Webb-tv</title>"));
		assertEquals("Start - Webb-tv", main.customWeb.getCurrentPageTitle());
		assertEquals(View.VISIBLE, web.getVisibility());
		// The defaults must be stored on first start. The 995000 b/s bandwidth matches the 995kb/s
		// quality entry.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("768x432 – 995kb/s", prefs.getString("videopref2", null));
		assertEquals("Uppspelning i denna app (rekommenderat)", prefs.getString("playerpref", null));
		assertEquals(995000, main.customWeb.bandwidthSetting);
		assertTrue(main.customWeb.useDefaultPlayer);
	}

	@Test
	public void linksLoadSitePagesOpenOtherHostsAndFailuresOfferARetry() throws Exception {
		// A link on the app's own hosts is handled in the app: the call returns true and the page
		// joins the history after the home page.
		assertTrue(main.customWeb.shouldOverrideUrlLoading(web, "http://www.svtplay.se/video/1"));
		shows("http://www.svtplay.se/video/1");
		assertEquals(Arrays.asList(Site.HOME, "http://www.svtplay.se/video/1"), main.customWeb.getHistory());

		// This page's title must come from the alt text of its playTitleLogo image, not from its
		// <title>.
		site.put("/program", 200, "<html><head><title>Program - Webb-tv</title></head><body>"
				+ "<img alt=\"Rapport\" class=\"playTitleLogo\" src=\"r.png\"></body></html>");
		main.customWeb.shouldOverrideUrlLoading(web, "http://www.svtplay.se/program");
		shows("http://www.svtplay.se/program");
		assertEquals("Rapport", main.customWeb.getCurrentPageTitle());

		// A link to another host leaves the app through an ACTION_VIEW intent carrying that url.
		main.customWeb.shouldOverrideUrlLoading(web, "http://example.org/page");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/page", view.getDataString());

		// With the site stopped the load fails and a retry dialog appears. A new Site starts
		// before retry is pressed, so the same url then loads.
		site.stop();
		main.customWeb.shouldOverrideUrlLoading(web, "http://www.oppetarkiv.se/");
		Site.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Anslutningen misslyckades", shadowOf(retry).getTitle());
		site = new Site();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shows("http://www.oppetarkiv.se/");
	}

	@Test
	public void backClosesTheWaitDialogThenStepsBackThenFinishes() {
		main.customWeb.loadPage(web, "http://www.svtplay.se/video/1");
		shows("http://www.svtplay.se/video/1");
		// A progress dialog is set by hand, as if a video were loading.
		main.customWeb.pDialog = ProgressDialog.show(main, "", "Laddar videoklippet. Vänta...", true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first back only closes the dialog and leaves both history entries.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.customWeb.showingProgressDialog());
		assertEquals(2, main.customWeb.getHistory().size());

		// The second back returns to the home page and drops the newest entry. With one entry
		// left, the third back finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		shows(Site.HOME);
		assertEquals(Arrays.asList(Site.HOME), main.customWeb.getHistory());
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void recreationKeepsTheHistoryAndReloadsItsNewestPage() {
		main.customWeb.loadPage(web, "http://www.svtplay.se/video/1");
		shows("http://www.svtplay.se/video/1");
		// The recreated activity owns a new WebView, so web is read again. The newest page must
		// load again, with the history kept.
		main = controller.recreate().get();
		web = main.mwebview;
		shows("http://www.svtplay.se/video/1");
		assertEquals(Arrays.asList(Site.HOME, "http://www.svtplay.se/video/1"), main.customWeb.getHistory());
	}

	@Test
	public void searchLoadsTheQueryOrTheSuggestedPath() {
		// A PopupMenu supplies a real Menu to inflate into, so the search item's action view can
		// be checked.
		Menu menu = new PopupMenu(main, web).getMenu();
		main.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.search).getActionView() instanceof SearchView);
		// A query is loaded as a search page with its words form-encoded, spaces becoming +.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nyheter och sport"));
		shows("http://www.svtplay.se/sok?q=nyheter+och+sport");
		assertEquals("Sökresultat - Webb-tv", main.customWeb.getCurrentPageTitle());

		// A search whose data is a path loads that path on the site.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).setData(android.net.Uri.parse("/video/1")));
		shows("http://www.svtplay.se/video/1");
	}

	@Test
	public void menuRefreshesGoesToEitherSiteOpensSettingsAboutAndExits() {
		main.customWeb.loadPage(web, "http://www.svtplay.se/video/1");
		shows("http://www.svtplay.se/video/1");
		// Items are clicked by id. Here 4 loads the other site's start, 3 the home page and 1
		// reloads the current page, each awaited with shows.
		shadowOf(main).clickMenuItem(4);
		shows("http://www.oppetarkiv.se/");
		shadowOf(main).clickMenuItem(3);
		shows(Site.HOME);
		shadowOf(main).clickMenuItem(1);
		shows(Site.HOME);

		// Item 6 starts SettingsActivity, 7 shows a dialog with the expected text, and 8 finishes
		// the activity.
		shadowOf(main).clickMenuItem(6);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(7);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Inställningsmeny"));
		shadowOf(main).clickMenuItem(8);
		assertTrue(main.isFinishing());
	}

	@Test
	public void favouritesAddListOpenAndRemove() {
		// Item 5's dialog adds the current page with its first entry. Adding the same page again
		// must report that it exists, not store it twice.
		shadowOf(main).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Favorit har lagts till", ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Favorit finns redan", ShadowToast.getTextOfLatestToast());

		// The second entry starts the favourites list. Its intent is fed to a FavoritesActivity
		// built here, because Robolectric starts no activity by itself.
		shadowOf(main).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent list = shadowOf(main).getNextStartedActivity();
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, list).setup().get();
		ListView listView = (ListView) favorites.findViewById(R.id.mylist);
		assertEquals(1, listView.getCount());
		assertEquals("Start - Webb-tv", ((android.widget.TextView) listView.getAdapter().getView(0, null, listView)).getText());

		// Clicking the entry gives an intent that, delivered while another page shows, must load
		// the favourite's url.
		listView.performItemClick(null, 0, 0);
		Intent open = shadowOf(favorites).getNextStartedActivity();
		main.customWeb.loadPage(web, "http://www.svtplay.se/video/1");
		shows("http://www.svtplay.se/video/1");
		controller.newIntent(open);
		shows(Site.HOME);

		// A long click asks for confirmation. After the positive button and an idle main looper,
		// both the list and the stored string are emptied.
		assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, listView.getAdapter().getCount());
		assertEquals("", main.getSharedPreferences("Favorites", 0).getString("list", null));
	}

	@Test
	public void removingAFavouriteKeepsTheOthersInOrder() {
		// Favourites are stored as one string of <item> elements with the url before the title.
		// Three are seeded so the middle one can be removed.
		main.getSharedPreferences("Favorites", 0).edit().putString("list",
				"<item><url>u1</url><title>A</title></item><item><url>u2</url><title>B</title></item>"
				+ "<item><url>u3</url><title>C</title></item>").commit();
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView listView = (ListView) favorites.findViewById(R.id.mylist);
		// Position 1 holds B, so A and C must remain in order and C must move to position 1.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("<item><url>u1</url><title>A</title></item><item><url>u3</url><title>C</title></item>",
				main.getSharedPreferences("Favorites", 0).getString("list", null));
		listView.performItemClick(null, 1, 1);
		assertEquals("u3", shadowOf(favorites).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void settingsShowBothListsAndAChangeReachesCustomWeb() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference quality = (ListPreference) settings.findPreference("videopref2");
		ListPreference player = (ListPreference) settings.findPreference("playerpref");
		assertEquals("768x432 – 995kb/s", quality.getValue());
		assertEquals(2, player.getEntries().length);

		// Entry value 4 must set 2850000 b/s and player entry 1 must turn off the default player,
		// both reaching the running CustomWeb.
		quality.setValue(quality.getEntryValues()[4].toString());
		assertEquals(2850000, main.customWeb.bandwidthSetting);
		player.setValue(player.getEntryValues()[1].toString());
		assertFalse(main.customWeb.useDefaultPlayer);
	}

	@Test
	public void historyDoesNotRepeatItsNewestPage() throws Exception {
		// An activity started while the site is down has only the home page in its history, and
		// refreshing it adds nothing.
		site.stop();
		MainActivity unreached = Robolectric.buildActivity(MainActivity.class).setup().get();
		Site.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		unreached.customWeb.refresh(unreached.mwebview);
		assertEquals(Arrays.asList(Site.HOME), unreached.customWeb.getHistory());
		site = new Site();

		// Loading the newest page again or refreshing adds no entry, while the same url after a
		// different page is recorded again.
		main.customWeb.loadPage(web, Site.HOME);
		main.customWeb.refresh(web);
		main.customWeb.loadPage(web, "http://www.svtplay.se/video/1");
		main.customWeb.loadPage(web, Site.HOME);
		assertEquals(Arrays.asList(Site.HOME, "http://www.svtplay.se/video/1", Site.HOME), main.customWeb.getHistory());
	}
}
