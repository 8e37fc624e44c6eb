/*
 * Shows a grid of XML-defined items on an Android Auto screen and refreshes it periodically.
 * setFromXmlAttribute must run first: it creates the header and the title builder, builds one
 * AutoGridItem per gridItem child, and creates the refresh timer. onGetTemplate rebuilds the item
 * list from the current item states on every call and falls back to a pane when there are no
 * items. The timer triggers invalidate() only while this screen is on top. Lifecycle callbacks
 * stop the timer, mark the screen destroyed and report visibility to the loader.
 */
package eg.xml.auto;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.xmlpull.v1.XmlPullParser;

import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.common.Timer;
import eg.xml.AttributeXmlInterface;
import eg.xml.AttributeXmlStandard;
import eg.xml.XmlLoader;

import java.util.ArrayList;

import pl.ralrifen.eglerta.R;

public class AutoGridScreen extends Screen implements AttributeXmlInterface, DefaultLifecycleObserver {
	public static final String XML_NAME = "autoGridScreen";
	/**
	 * Period handed to the refresh Timer on each construction path.
	 */
	private static final int REFRESH_PERIOD = 1500;
	// Data
	private final CarContext carContext;
	private GridTemplate.Builder gridBuilder;
	private final boolean backIcon;
	private final XmlLoader loader;
	private final ArrayList<AutoGridItem> autoGridItemList;
	/**
	 * Set only in onDestroy; the timer callbacks read it, and so does AutoGridItem before pushing
	 * this screen again.
	 */
	private boolean destroyed;
	private Timer timer;

	public boolean isdDestroyed() {
		return destroyed;
	}

	/**
	 * Leaves gridBuilder and timer unset; setFromXmlAttribute supplies them before the screen is
	 * used.
	 */
	public AutoGridScreen(final CarContext carContext, final boolean backIcon, final XmlLoader loader) {
		super(carContext);
		this.getLifecycle().addObserver(this);
		this.carContext = carContext;
		this.backIcon = backIcon;
		this.loader = loader;
		autoGridItemList= new ArrayList<AutoGridItem>();
		this.destroyed = false;
	}

	// copy of an already parsed screen
	public AutoGridScreen(final AutoGridScreen autoGridScreen) {
		super(autoGridScreen.carContext);
		this.getLifecycle().addObserver(this);
		carContext=autoGridScreen.carContext;
		gridBuilder=autoGridScreen.gridBuilder;
		backIcon=autoGridScreen.backIcon;
		loader=autoGridScreen.loader;
		autoGridItemList=autoGridScreen.autoGridItemList;
		destroyed=false;
		timer = new Timer(REFRESH_PERIOD, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the top screen invalidates, so screens lower in the stack keep their timer
				// running but skip the refresh.
				if(!destroyed)
					if (getScreenManager().getTop().equals(AutoGridScreen.this)) invalidate();
			}
		});
	}

	@Override
	public void setFromXmlAttribute(final AttributeXmlStandard attStd) {
		// set Grid builder
		gridBuilder = new GridTemplate.Builder();
		// Set app icon or back
		if (backIcon) {
			// AutoGridItem passes true for nested screens, giving them a back action; a screen
			// created with false shows the app icon.
			gridBuilder.setHeaderAction(Action.BACK);
		} else {
			gridBuilder.setHeaderAction(Action.APP_ICON);
		}
		// Set screen name
		if(attStd.name != null) gridBuilder.setTitle(attStd.name);
		else gridBuilder.setTitle(getCarContext().getString(R.string.app_name));

		//Read all items
		try {
			while (true) {
				// get current event
				int type;
				// Starts on the autoGridScreen start tag; each gridItem child advances the parser
				// to its own end tag before next() is called here.
				type =  attStd.xmlReader.getEventType();
				// if exit, exit...
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				}
				// if start TAG
				if (type == XmlPullParser.START_TAG) {
					String tagName = attStd.xmlReader.getName();
					AttributeXmlStandard autoGridItemAtrStd = new AttributeXmlStandard(attStd);
					// Only gridItem children become items; other start tags are passed over.
					if (tagName.equals(AutoGridItem.XML_NAME)) {
						// Read and parse gridItem data
						autoGridItemList.add(new AutoGridItem(carContext, autoGridItemAtrStd, loader));
					}
				}

				if (type == XmlPullParser.END_TAG) {
					// if exit exit...
					if (attStd.xmlReader.getName().equals(XML_NAME)) {
						break;
					}
				}
				//  next XML parser event
				attStd.xmlReader.next();
			}
		} catch (Exception e) {
			// A parse error stops reading items, but the timer below is still created.
			System.err.printf("XML line: %d\n", attStd.xmlReader.getLineNumber() );
			e.printStackTrace();
		}
		// create refresh Timer
		timer = new Timer(REFRESH_PERIOD, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if(!destroyed)
					if (getScreenManager().getTop().equals(AutoGridScreen.this)) invalidate();
			}
		});
	}

	@NonNull
	@Override
	public Template onGetTemplate() {
		//IF - grid item list is empty
		if (autoGridItemList.isEmpty()) {
			// An empty item list is shown as a one-row pane instead of a grid, and the refresh
			// timer is not started on this path.
			PaneTemplate.Builder paneBuilder = new PaneTemplate.Builder(
					new Pane.Builder()
							.addRow(new Row.Builder().setTitle("XML - autoGridScreen - no items").build())
							.build())
					.setTitle(getCarContext().getString(R.string.app_name));
			// Set app icon or back
			if (backIcon) {
				paneBuilder.setHeaderAction(Action.BACK);
			} else {
				paneBuilder.setHeaderAction(Action.APP_ICON);
			}

			return paneBuilder.build();
		} else {
			// Create Item List
			ItemList.Builder itemListBuilder = new ItemList.Builder();
			// getGridItem is called for every item on each build, so the grid reflects the
			// variable values at invalidate time.
			for (int i = 0; i < autoGridItemList.size(); i++) {
				itemListBuilder.addItem(autoGridItemList.get(i).getGridItem());
			}
			// if screen was created with connection - Setup Connect button
			if (loader != null && loader.getConnectAction() != null) {
				gridBuilder.setActionStrip(loader.getConnectAction());
			}
			GridTemplate template = gridBuilder.setSingleList(itemListBuilder.build()).build();
			// start refresh Timer
			timer.start();

			return template;
		}
	}

	@Override
	public void onCreate(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onCreate(owner);
		Log.d("AutoGrdiScreen", "O N   C R E A T E");
	}

	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onDestroy(owner);
		Log.d("AutoGrdiScreen", "O N   D E S T R O Y");
		getLifecycle().removeObserver(this);
		// Stopping the timer and setting the flag keeps late callbacks from invalidating a
		// destroyed screen.
		timer.stop();
		destroyed = true;
	}

	@Override
	public void onPause(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onPause(owner);
		Log.d("AutoGrdiScreen", "O N   P A U S E");
		// Pause and resume report state 1 as false and then true to the loader, but only while the
		// screen is not destroyed.
		if (!destroyed && (loader != null)) loader.setShowingState(1, false);
	}

	@Override
	public void onResume(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onResume(owner);
		Log.d("AutoGrdiScreen", "O N   R E S U M E");
		if (!destroyed && (loader != null )) loader.setShowingState(1, true);
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onStart(owner);
		Log.d("AutoGrdiScreen", "O N   S T A R T");
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onStop(owner);
		Log.d("AutoGrdiScreen", "O N   S T O P");
	}

}
