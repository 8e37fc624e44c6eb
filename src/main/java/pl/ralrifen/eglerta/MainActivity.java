/*
 * Runs the phone activity, which shares the static XmlLoader with AutoService, gives it this
 * activity's fragment manager, loads the XML id chosen from preferences and mirrors the loader's
 * connection state on a menu icon. onCreate wires all of this. onResume and onPause tell the
 * loader whether the activity is showing. onDestroy takes back the fragment manager and the state
 * listener, because the loader can outlive the activity. The connect item toggles between
 * disconnect and connectPrefered, and the home button pops the fragment back stack.
 */
package pl.ralrifen.eglerta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import eg.common.ActionListener;
import eg.protocol.ConnectSimpleManager;
import eg.xml.XmlLoader;

public class MainActivity extends AppCompatActivity{

    /**
     * Serves as the preference fallback and as the id loaded when the requested one fails; it is
     * parsed with Long.decode, so it must stay in a form that method accepts.
     */
    public static final String DEFAULT_XML_ID = "0x87654321";

    /**
     * Static so that AutoService can reuse it; this class never sets it back to null.
     */
    public static XmlLoader loader;

    private SharedPreferences preferences;
    /**
     * Null until onCreateOptionsMenu runs; the listener tests it because state events can arrive
     * before the menu exists.
     */
    private MenuItem connectMenuItem = null;
    private ActionListener connectChangeStateListener;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("MainActivity", "O N   S A V E   I N S T A N C E");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_EGProtocol);
        setContentView(R.layout.activity_main);

        Log.d("MainActivity", "O N   C R E A T E ");

        // With readAgain false, defaults are written only for keys that were never set.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.root_preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        loader = AutoService.loader;
        if(loader == null){
            loader = new XmlLoader(getBaseContext(), preferences);
            Log.d("MainActivity", "utworzony loader");
        }else{
            loader.updatePreferedConnectState();
            Log.d("MainActivity", "nie ma potrzeby towrzenia loadera "+loader);
        }
        // onDestroy passes null here so the loader keeps no reference to a destroyed activity.
        loader.setFragmentManager(getSupportFragmentManager(), R.id.mainFragmentView);


        // Same choice as AutoSession: when the load-last flag is true (its value if unset), the
        // last-used id key replaces the default-id key.
        String xmlIdStr = preferences.getString("PREF_KEY_XML_DEFAULT_ID_STR", DEFAULT_XML_ID);
        if(preferences.getBoolean("PREF_KEY_XML_LOAD_LAST", true)){
            xmlIdStr = preferences.getString("PREF_KEY_XML_LAST_ID_STR", DEFAULT_XML_ID);
        }

        int defaultId = Long.decode(DEFAULT_XML_ID).intValue();
        int currentRequiredId = defaultId;
        try{
            // A malformed or null string throws and leaves the default id; see AutoSession for how
            // ids above Integer.MAX_VALUE wrap.
            currentRequiredId = Long.decode(xmlIdStr).intValue();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The fallback load's own result is not checked.
        if(!loader.loadXmlID(currentRequiredId)) {
            loader.loadXmlID(defaultId);
        }

        // Opening and connecting show the connection in progress
        connectChangeStateListener = (event) -> {
            if(connectMenuItem!=null){
                if(loader.getState()==ConnectSimpleManager.STATE_CONNECTED) {
                    connectMenuItem.setIcon(R.drawable.ic_connect_connected);
                    connectMenuItem.getIcon().setTint(ContextCompat.getColor(getBaseContext(), R.color.connected));
                }else{
                    // Any state other than connected, connecting or opening shows the tinted
                    // disconnected icon; the connecting icon is set with no tint call.
                    if(loader.getState()!=ConnectSimpleManager.STATE_CONNECTING && loader.getState()!=ConnectSimpleManager.STATE_OPENING) {
                        connectMenuItem.setIcon(R.drawable.ic_connect_disconnected);
                        connectMenuItem.getIcon().setTint(ContextCompat.getColor(getBaseContext(), R.color.disconnected));
                    }else{
                        connectMenuItem.setIcon(R.drawable.ic_connect_connecting);
                    }
                }
            }
        };
        // Removed in onDestroy; without that, the shared loader would keep calling into a
        // destroyed activity.
        loader.addStateListener(connectChangeStateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "O N   R E S U M E");
        // Read on every resume, so a change made in SettingsActivity applies on return; the
        // default keeps the screen on.
        if(preferences.getBoolean("PREF_KEY_KEEP_SCREEN_ON", true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Paired with setShowingState(0, false) in onPause, so the loader knows when this activity
        // is in the foreground.
        loader.setShowingState(0, true);
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "O N   P A U S E");
        loader.setShowingState(0, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "O N   S T A R T");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "O N   S T O P");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "O N   D E S T R O Y");

        // The loader stops holding this activity's fragment manager and its state listener.
        loader.setFragmentManager(null, R.id.mainFragmentView);
        loader.removeStateListener(connectChangeStateListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        connectMenuItem = menu.findItem(R.id.menu_connect);
        // Runs the listener once with a null event so the icon matches the current state as soon
        // as the menu exists; the listener ignores its argument.
        if(connectChangeStateListener!=null) connectChangeStateListener.actionPerformed(null);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_settings){
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if(id == R.id.menu_connect){
            // Any state other than disconnected, including connecting or opening, makes the button
            // disconnect.
            if(loader.getState()!=ConnectSimpleManager.STATE_DISCONNECTED){
                loader.disconnect();
            }else{
                loader.connectPrefered();
            }
        }
        if(id==android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // With one entry left, popping returns to the root fragment, so the up arrow is hidden
            // first.
            if (fm.getBackStackEntryCount() == 1) {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(false);
                }
            }
            fm.popBackStack();
        }

        // No item is consumed here; the superclass result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

}
