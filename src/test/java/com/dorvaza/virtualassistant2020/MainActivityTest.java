/*
 * Drives MainActivity under Robolectric against a fixed set of fake installed packages, rebuilt
 * with a fresh activity before every test. setUp installs the packages into the shadow package
 * manager, launches the activity and waits until its background reader has filled activity.apps.
 * Each test clicks the speak button, catches the recognizer intent the activity started, and feeds
 * phrases back through receiveResult. The next activity started on the application, if any, shows
 * which app was chosen. The tests cover exact, prefix and partial matches, ties between equal
 * labels, the chooser and help dialogs, and whether the assistant finishes.
 */
package com.dorvaza.virtualassistant2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;
import android.widget.Adapter;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs MainActivity from the launcher intent, with the device's apps and speech results set up
 * through Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Application app;
  private MainActivity activity;

  // The device lists its apps in the order they were installed, then the app starts.
  @Before
  public void setUp() throws InterruptedException {
    app = RuntimeEnvironment.getApplication();
    install("com.example.calculator", "Calculator", "1", true);
    install("com.example.calculus", "Calculus", "1", true);
    // Has the same label as the package before it, so the chooser lists Calculus once and a spoken
    // calculus must pick between two packages.
    install("com.example.calculus2", "Calculus", "1", true);
    install("com.example.calendar", "Calendar", "1", true);
    // Also begins with Calendar, so a heard CALENDAR has two prefix matches and only exact-name
    // matching singles out com.example.calendar.
    install("com.example.calendarplus", "Calendar Plus", "1", true);
    install("com.example.maps", "Maps", "1", true);
    // Is installed but has no MAIN/LAUNCHER filter, so a heard notes matches a label yet has no
    // launch intent.
    install("com.example.notes", "Notes", "1", false);
    install("com.example.hidden", "Hidden", null, true);
    start();
  }

  private void install(String pkg, String label, String versionName, boolean launcher) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionName = versionName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // A plain label set here needs no string resource, so the package manager reports it as the
    // app's name.
    info.applicationInfo.nonLocalizedLabel = label;
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.installPackage(info);
    if (launcher) {
      // getLaunchIntentForPackage resolves only through an activity with this MAIN action and
      // LAUNCHER category filter, so packages installed without it get no launch intent.
      ComponentName main = new ComponentName(pkg, pkg + ".Main");
      pm.addActivityIfNotPresent(main);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      pm.addIntentFilterForActivity(main, filter);
    }
  }

  // Starts the app as the launcher does, and waits for its background thread to read the apps.
  private void start() throws InterruptedException {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() runs create, start, resume and visible, so the views and action bar exist before the
    // tests read them.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // apps becomes non-null only once the background read finishes, so every test starts with the
    // full list.
    while (activity.apps == null) {
      Thread.sleep(10);
    }
  }

  private Intent speak() {
    // The shadow records the intent that the click starts, and receiveResult needs that intent to
    // route the result back to the matching request.
    activity.findViewById(R.id.btnSpeak).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  private Intent results(String... phrases) {
    return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<String>(Arrays.asList(phrases)));
  }

  // Hands the phrases back as the recognizer's result, and returns the app that was started.
  private Intent hear(String... phrases) {
    shadowOf(activity).receiveResult(speak(), Activity.RESULT_OK, results(phrases));
    // Gives null when the result launched nothing, which tests use to detect a dialog or no action
    // at all.
    return shadowOf(app).getNextStartedActivity();
  }

  /**
   * Checks only the target's package, not its activity class, along with the new-task flag and
   * that the assistant is closing.
   */
  private void assertLaunched(String pkg, Intent started) {
    assertEquals(pkg, started.getComponent().getPackageName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void startShowsButtonBannerAndReadsAppsWithVersionName() throws Exception {
    assertEquals("Virtual Assistant", activity.getActionBar().getTitle());
    assertNotNull(((ImageButton) activity.findViewById(R.id.btnSpeak)).getDrawable());
    assertTrue(activity.findViewById(R.id.adView).isShown());
    // Hidden, with no versionName, is left out.
    assertEquals(7, activity.apps.size());
  }

  @Test
  public void speakAsksForRecognitionOrToastsWithoutRecognizer() throws Exception {
    Intent asked = speak();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
        asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

    // With checking on, startActivity throws ActivityNotFoundException for an intent nothing
    // resolves, as on a device without a recognizer, so the toast path runs.
    shadowOf(app).checkActivities(true);
    speak();
    assertEquals("Opps! Your device doesn't support Speech to Text",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void exactNameInAnyCaseWinsOverPrefixes() throws Exception {
    // A result that comes before the background thread has read the apps still finds them.
    activity.apps = null;
    assertLaunched("com.example.calendar", hear("CALENDAR"));
  }

  @Test
  public void eightCharacterPrefixWinsOverFourCharacterPrefix() throws Exception {
    // The phrase contains every letter of Calculator, while Calculus already differs from it at
    // the seventh letter.
    assertLaunched("com.example.calculator", hear("calculator please"));
  }

  @Test
  public void partialNameLaunchesTheOnlyCandidate() throws Exception {
    // Among the installed labels, only Maps begins with map.
    assertLaunched("com.example.maps", hear("map"));
  }

  @Test
  public void shortPhraseOpensChooserListingEachLabelOnceAndLaunchesThePick() throws Exception {
    // calc begins Calculator and both Calculus labels, so nothing starts yet and a chooser opens
    // instead.
    assertNull(hear("calc"));
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Which app?", shadowOf(chooser).getTitle());
    Adapter items = chooser.getListView().getAdapter();
    // Three matching packages give two distinct labels, with Calculus at index 1 after Calculator.
    assertEquals(2, items.getCount());
    assertEquals("Calculus", items.getItem(1));
    shadowOf(chooser).clickOnItem(1);
    // Picking from the chooser launches com.example.calculus, the first package with that label,
    // whereas a spoken calculus launches the later one.
    assertLaunched("com.example.calculus", shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void lastMatchInListOrderWins() throws Exception {
    // Both Calculus packages equal the phrase, and the later-installed calculus2 is the one
    // launched.
    assertLaunched("com.example.calculus2", hear("calculus"));
  }

  @Test
  public void noMatchShowsHelpWithEachPhrase() throws Exception {
    // hidden was never read into apps and zebra matches nothing, so the help message lists both,
    // each followed by a comma and a space.
    assertNull(hear("hidden", "zebra"));
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No installed app matches what I heard:\nhidden, zebra, \n \n"
        + app.getString(R.string.help2) + "\n", shadowOf(help).getMessage());
    assertEquals("OK", help.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
  }

  @Test
  public void cancelledOrEmptyRecognitionChangesNothing() throws Exception {
    // A cancelled result is ignored even with a matching phrase, and an OK result with no data
    // carries no phrases.
    shadowOf(activity).receiveResult(speak(), Activity.RESULT_CANCELED, results("maps"));
    shadowOf(activity).receiveResult(speak(), Activity.RESULT_OK, null);
    assertNull(shadowOf(app).getNextStartedActivity());
    // Robolectric clears the recorded dialog between tests, so null means neither result opened a
    // dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void matchWithoutLaunchIntentStartsNothing() throws Exception {
    // notes matches an installed label, but its package has no launch intent, so nothing starts
    // and the assistant stays open.
    assertNull(hear("notes"));
    assertFalse(activity.isFinishing());
  }
}
