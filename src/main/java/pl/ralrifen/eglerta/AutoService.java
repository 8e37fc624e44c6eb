/*
 * Runs the car-host side of the app: it gives the car host a session that shares one static
 * XmlLoader with MainActivity. onCreate reuses MainActivity.loader if it is set, or else builds
 * its own loader and records that it owns it. onDestroy detaches the car context and clears the
 * static field only when this service made the loader. Each session receives the loader and the
 * preferences that onCreate set, so onCreateSession relies on onCreate having run first.
 */
package pl.ralrifen.eglerta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;
import androidx.preference.PreferenceManager;

import eg.xml.XmlLoader;

public class AutoService extends CarAppService {

    /**
     * Shared with MainActivity.loader, so the app and the car screen use one loader and one
     * connection state.
     */
    public static XmlLoader loader;
    private SharedPreferences preferences;
    /**
     * True only when this service created the loader; onDestroy uses it so that a loader
     * MainActivity still holds stays in the static field.
     */
    private boolean loaderFromAuto;

    @Override
    @NonNull
    public HostValidator createHostValidator(){
        // Debuggable builds accept any car host; other builds accept only the hosts listed in the
        // library's sample allowlist array.
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("AutoService", "O N  C R E A T E");
        // With readAgain false, only keys that were never set get defaults, so the keys
        // AutoSession reads exist on first run.
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.root_preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        loader = MainActivity.loader;
        loaderFromAuto = false;
        if(loader == null){
            loader = new XmlLoader(getBaseContext(), preferences);
            loaderFromAuto = true;
            Log.d("AutoService", "utworzony loader");
        }else{
            // A reused loader is told to updatePreferedConnectState, as MainActivity does when it
            // finds an existing loader.
            loader.updatePreferedConnectState();
            Log.d("AutoService", "nie ma potrzeby towrzenia loadera "+loader);
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("AutoService", "O N  D E S T R O Y");
        // The car context that AutoSession.onCreateScreen set is detached whether or not the
        // loader survives for MainActivity.
        loader.setCarContext(null);
        if(loaderFromAuto){
            loader = null;
        }
    }
    @Override
    public void onRebind(Intent intent){
        super.onRebind(intent);
        Log.d("AutoService", "O N  R E B I N D");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        int res = super.onStartCommand(intent, flags, startId);
        Log.d("AutoService", "O N  S T A R T  C O M M A N D");
        return res;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        Log.d("AutoService", "O N  T A S K  R E M O V E D");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.d("AutoService", "O N  C O N F I G U R A T I O N  C H A N G E");
        // The car context is cleared here. Only AutoSession.onCreateScreen sets it again.
        loader.setCarContext(null);
    }


    @NonNull
    @Override
    public Session onCreateSession(){
        Log.d("AutoService", "O N  C R E A T E  S E S S I O N");
        // Every session gets the same loader; AutoSession picks the XML id from these preferences.
        return new AutoSession(loader, preferences);
    }
}
