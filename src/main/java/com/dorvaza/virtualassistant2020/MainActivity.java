/*
 * Launches an installed app chosen by voice: tapping the speak button starts the platform speech
 * recognizer, and the phrases it returns are matched against the labels of installed packages,
 * which a background thread loads into apps at startup. Matches rank from exact label, to the same
 * first eight characters, to the same first four characters or a substring; several weak matches
 * are offered in a list dialog. Before a launch the target is stored in my_context and
 * my_packageName. If an interstitial ad is loaded it is shown and the launch happens when it
 * closes; otherwise the launch is immediate.
 */
package com.dorvaza.virtualassistant2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
  /**
   * Request code passed to startActivityForResult so that onActivityResult can recognize the
   * speech result.
   */
  protected static final int RESULT_SPEECH = 1;
  private ImageButton btnSpeak;
  RadioButton r1, r2, r3;
  private InterstitialAd interstitial;
  private Context my_context;
  /**
   * Parallel lists that are filled together, so index k of pkg_list is the package whose label
   * sits at index k of app_list; the picker dialog relies on this.
   */
  ArrayList<String> pkg_list, app_list;
  private String my_packageName;
  private AlertDialog.Builder alertDialog;
  private ArrayAdapter<String> adapter;
  /**
   * Volatile because Task writes it on a worker thread while onActivityResult reads it on the main
   * thread; it stays null until one of them fills it.
   */
  volatile ArrayList<PInfo> apps;

  class PInfo {
    private String appname = "";
    private String pname = "";
  }

  private ArrayList<PInfo> getPackages() {
    return getInstalledApps(false); // false = no system packages
  }

  /**
   * With false, any package whose versionName is null is skipped; each kept entry gets its label
   * from the package manager.
   */
  private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
    ArrayList<PInfo> res = new ArrayList<PInfo>();
    PackageManager m = getPackageManager();
    List<PackageInfo> packs = m.getInstalledPackages(0);
    for (int i = 0; i < packs.size(); i++) {
      PackageInfo p = packs.get(i);
      if ((!getSysPackages) && (p.versionName == null)) {
        continue;
      }
      PInfo newInfo = new PInfo();
      newInfo.appname = p.applicationInfo.loadLabel(m).toString();
      newInfo.pname = p.packageName;
      res.add(newInfo);
    }
    return res;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    interstitial = new InterstitialAd(MainActivity.this);
    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    AdRequest adRequest = new AdRequest.Builder().build();
    AdView mAdView = (AdView) findViewById(R.id.adView);
    mAdView.loadAd(adRequest);

    // When the ad closes, this reads the target that was stored just before show(), loads a fresh
    // ad for the next launch, then starts the app.
    interstitial.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {

        requestNewInterstitial();
        startNewActivity(my_context, my_packageName);
      }
    });
    requestNewInterstitial();

    // Loading every label can be slow, so it runs off the main thread; if speech returns first,
    // onActivityResult loads the list itself.
    new Thread(new Task()).start();

    pkg_list = new ArrayList<String>();
    app_list = new ArrayList<String>();
    btnSpeak = (ImageButton) findViewById(R.id.btnSpeak);

    alertDialog = new AlertDialog.Builder(this);

    btnSpeak.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        try {
          startActivityForResult(intent, RESULT_SPEECH);
        } catch (ActivityNotFoundException e) {
          Toast t = Toast.makeText(getApplicationContext(),
              "Opps! Your device doesn't support Speech to Text",
              Toast.LENGTH_SHORT);
          t.show();
        }
      }
    });

  }

  public void displayInterstitial() {
    if (interstitial.isLoaded()) {
      interstitial.show();
    }
  }

  private void requestNewInterstitial() {
    AdRequest adRequest = new AdRequest.Builder().build();
    interstitial.loadAd(adRequest);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * Does nothing when the package has no launcher intent. The new-task flag is needed because
   * callers pass the application context, which is not an activity; this activity finishes only
   * after a successful start.
   */
  public void startNewActivity(Context context, String packageName) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(
        packageName);
    if (intent != null) {
      // We found the activity now start the activity
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);

      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
    case RESULT_SPEECH: {
      // A cancelled or empty recognition result is ignored.
      if (resultCode == RESULT_OK && null != data) {

        ArrayList<String> text = data
            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        pkg_list.clear();
        app_list.clear();
        int i = 0, max;
        if (apps == null) {
          apps = getPackages();
        }
        max = apps.size();
        boolean fullmatch = false, match8 = false, match4 = false;
        String pfm = null, p8 = null, p4 = null;

        // For each app the phrases are tried in order, and exact or eight-character hits stop that
        // app's inner loop. Later apps overwrite pfm, p8 and p4, so within a tier the last app in
        // package order wins.
        for (i = 0; i < max; i++) {
          for (int j = 0; j < text.size(); j++) {
            if (apps.get(i).appname
                .equalsIgnoreCase(text.get(j))) {
              fullmatch = true;
              pfm = apps.get(i).pname;
              break;
            } else if (apps.get(i).appname.regionMatches(true, 0, text
                .get(j), 0, 8)) {
              match8 = true;
              p8 = apps.get(i).pname;
              break;
            } else if (apps.get(i).appname.regionMatches(true, 0, text
                .get(j), 0, 4)
                || ((apps.get(i).appname.toLowerCase())
                    .contains(text.get(j).toLowerCase()))) {
              match4 = true;
              String str = apps.get(i).appname;
              p4 = apps.get(i).pname;
              if (!app_list.contains(str)) {
                pkg_list.add(p4);
                app_list.add(str);

              }
            }
          }
        }

        // An exact match wins over an eight-character match, which wins over the weakest tier,
        // whatever order the apps were found in.
        if (fullmatch) {

          my_context = getApplicationContext();
          my_packageName = pfm;

          if (interstitial.isLoaded()) {
            interstitial.show();
          } else {
            startNewActivity(my_context, my_packageName);
          }

        } else if (match8) {

          my_context = getApplicationContext();
          my_packageName = p8;

          if (interstitial.isLoaded()) {
            interstitial.show();
          } else {
            startNewActivity(my_context, my_packageName);
          }

        } else if (match4) {
          // Only when more than one distinct label matched weakly does the user choose; a single
          // one launches p4 directly.
          if (pkg_list.size() > 1) {

            String list_name = getResources().getString(
                R.string.list_name);

            View convertView = getLayoutInflater().inflate(
                R.layout.custom, null);
            // The same builder is reused on each result; setAdapter supplies the rows that the
            // user taps.
            alertDialog.setView(convertView);
            alertDialog.setTitle(list_name);
            ListView lv = (ListView) convertView
                .findViewById(R.id.listView1);
            adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, app_list);
            alertDialog.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    my_context = getApplicationContext();
                    // which indexes app_list, so the parallel pkg_list gives the matching package.
                    my_packageName = pkg_list.get(which);

                    if (interstitial.isLoaded()) {
                      interstitial.show();
                    } else {
                      startNewActivity(my_context, my_packageName);
                    }
                    dialog.dismiss();

                  }
                });
            alertDialog.show();

          } else {
            my_context = getApplicationContext();
            my_packageName = p4;

            if (interstitial.isLoaded()) {
              interstitial.show();
            } else {
              startNewActivity(my_context, my_packageName);
            }
          }

        } else {
          String str_help = getResources().getString(R.string.help1);
          String str_help2 = getResources().getString(R.string.help2);
          String tot = "";
          // For the phrases "open maps" and "open mass", tot becomes "open maps, open mass, " with
          // a trailing separator.
          for (int h = 0; h < text.size(); h++) {
            tot += (text.get(h) + ", ");
          }

          AlertDialog.Builder alert = new AlertDialog.Builder(this);

          alert.setMessage(str_help + "\n" + tot + "\n \n"
              + str_help2 + "\n");

          alert.setTitle(getResources().getString(R.string.help));

          alert.setNegativeButton(getResources().getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
              });
          alert.show();

        }

      }
      break;
    }

    }
  }

  /**
   * Fills apps with user packages in the background so that the first voice result usually finds
   * the list ready.
   */
  class Task implements Runnable {
    @Override
    public void run() {
      apps = getPackages();
    }
  }

}
