/*
 * Chooses which XML id to show on the car display and returns the loader's main screen for it. The
 * constructor picks the id string from preferences: the default-id key, replaced by the last-used
 * key when load-last is on (true if unset). onCreateScreen attaches the car context, parses and
 * loads the id with a fallback to the default, and builds a one-row placeholder pane if the loader
 * has no main screen.
 */
package pl.ralrifen.eglerta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import eg.xml.XmlLoader;

public class AutoSession extends Session  {

    private final XmlLoader loader;
    private String xmlIdStr;

    public AutoSession(XmlLoader loader, SharedPreferences preferences){
        super();
        Log.d("AutoSession", "O N  C O N S T R U C T");
        this.loader = loader;
        xmlIdStr = preferences.getString("PREF_KEY_XML_DEFAULT_ID_STR", MainActivity.DEFAULT_XML_ID);
        if(preferences.getBoolean("PREF_KEY_XML_LOAD_LAST", true)){
            xmlIdStr = preferences.getString("PREF_KEY_XML_LAST_ID_STR", MainActivity.DEFAULT_XML_ID);
        }
    }


    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        Log.d("AutoSession", "O N  C R E A T E  S C R E E N");
        // Set before loadXmlID and getMainScreen run; AutoService clears it on configuration
        // change and on destroy, so each screen request sets it again.
        loader.setCarContext(getCarContext());

        // Long.decode accepts the 0x prefix and values above Integer.MAX_VALUE: 0x87654321 becomes
        // 2271560481L, and intValue wraps it to -2023406815.
        int defaultId = Long.decode(MainActivity.DEFAULT_XML_ID).intValue();
        int currentRequiredId = defaultId;
        try{
            // A malformed or null stored string throws, and the default id stays in place; the
            // exception is only printed.
            currentRequiredId = Long.decode(xmlIdStr).intValue();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // If the requested id fails to load, the default is tried; that second result is not
        // checked, hence the null test below.
        if(!loader.loadXmlID(currentRequiredId)) {
            loader.loadXmlID(defaultId);
        }

        if(loader.getMainScreen()!=null) return loader.getMainScreen();

        return new Screen(getCarContext()){
            @NonNull
            @Override
            public Template onGetTemplate() {
                return new PaneTemplate.Builder(new Pane.Builder()
                        .addRow(new Row.Builder()
                                .setTitle("XML - no screen available")
                                .build())
                        .build())
                        .setTitle(getCarContext().getString(R.string.app_name))
                        .setHeaderAction(Action.APP_ICON)
                        .build();
            }
        };
    }
}
