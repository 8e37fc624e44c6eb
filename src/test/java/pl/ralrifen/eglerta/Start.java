/*
 * Two runs under Robolectric that print, instead of assert, what the app first shows. One prints
 * the phone activity's title, menu and page texts. The other drives the car path the way the host
 * does: it creates the service, opens a session, moves it to CREATED, resumes the top screen and
 * prints the first template it returned. Both leave 300 ms of main-looper time before reading, and
 * tearDown clears the shared loaders afterwards.
 */
package pl.ralrifen.eglerta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start commands. They start the app under Robolectric and print what
 * its first screen shows, on the phone (Start#phone) and in the car (Start#car).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void phone() throws Exception {
        // No ControllerStandIn is started here, so the printed page shows the activity as it is
        // without a connection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.run(300);
        System.out.println("Title: " + activity.getTitle());
        // The options menu comes from the Robolectric shadow, so it is available without opening
        // the menu on screen.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("Page: " + TestSupport.texts(activity.findViewById(R.id.mainFragmentView)));
    }

    /** As the car host does: service, session, first screen. */
    @Test
    public void car() throws Exception {
        AutoService service = Robolectric.setupService(AutoService.class);
        Session session = service.onCreateSession();
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // Moving the session to CREATED makes it create its first screen, and ScreenManager.getTop
        // then returns that screen.
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        Screen screen = carContext.getCarService(ScreenManager.class).getTop();
        ScreenController screenController = new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        // Invalidating after RESUMED asks the screen for a template; the run below lets that
        // request and any posted updates finish.
        screen.invalidate();
        TestSupport.run(300);
        // get(0) is the first template the screen returned; if none was returned, this throws and
        // the run fails.
        Template template = screenController.getTemplatesReturned().get(0);
        System.out.println("Template: " + template.getClass().getSimpleName());
        if (template instanceof GridTemplate) {
            GridTemplate grid = (GridTemplate) template;
            System.out.println("Title: " + grid.getTitle());
            for (Item item : grid.getSingleList().getItems()) {
                // Every item is cast to GridItem, so an item of another kind in the list would
                // throw a ClassCastException.
                System.out.println("Item: " + ((GridItem) item).getTitle() + " | " + ((GridItem) item).getText());
            }
            System.out.println("Action strip: " + grid.getActionStrip().getActions().size() + " action(s)");
        } else {
            // Any template that is not a GridTemplate is treated as a PaneTemplate; another
            // template type would fail on this cast.
            PaneTemplate pane = (PaneTemplate) template;
            System.out.println("Title: " + pane.getTitle());
            for (Row row : pane.getPane().getRows()) {
                System.out.println("Row: " + row.getTitle());
            }
        }
    }
}
