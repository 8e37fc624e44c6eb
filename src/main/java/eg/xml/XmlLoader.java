/*
 * Owns the protocol instance and its connection manager for the loader's lifetime, and rebuilds
 * the read manager and the shown pages each time a description is loaded. Connection calls pass
 * straight through to ConnectSimpleManager. loadXmlID parses the raw XML resource and hands each
 * recognised start tag to its component: Header to the read manager, Body to a fragment in the
 * given frame, AutoGridScreen to a car screen. The fragment target and the car context must be set
 * before loadXmlID for their parts to be built, and the showing flags decide whether periodic
 * reads run.
 */
package eg.xml;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.FragmentManager;

import eg.common.ActionListener;
import eg.protocol.ConnectSimpleManager;
import eg.protocol.EgProtocol;
import eg.protocol.ReadManager;
import eg.xml.auto.AutoGridScreen;
import eg.xml.cmp.Body;
import eg.xml.cmp.Header;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.ralrifen.eglerta.R;

/**
 * Loads an XML description (raw resource "id_" + 8 hex digits) into the one EgProtocol of the app
 * and shows its body page on the phone and its autoGridScreen in the car. MainActivity and
 * AutoService share one loader.
 */
public class XmlLoader {
	public static final String PREF_KEY_IP_ADDRESS = "PREF_KEY_IP_ADDRESS";
	public static final String PREF_KEY_AUTOCONNECT = "PREF_KEY_AUTOCONNECT";
	/**
	 * Written by loadXmlID as 0x and 8 upper-case hex digits, so id 255 is stored as 0x000000FF.
	 */
	public static final String PREF_KEY_XML_LAST_ID_STR = "PREF_KEY_XML_LAST_ID_STR";
	/** Answer timeout of the controller in ms */
	private static final int TIMEOUT = 300;
	/** Retransmissions of an unanswered message */
	private static final int RETRANSMIT = 2;

	private final Context context;
	private final SharedPreferences preferences;
	private final EgProtocol egp;
	private final ConnectSimpleManager connectManager;
	/**
	 * Replaced on every successful loadXmlID and null before the first one, so setShowingState
	 * must check it.
	 */
	private ReadManager readManager = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Container view id for the body fragment; used only while fragmentManager is not null.
	 */
	private int frameId;
	private CarContext carContext = null;
	/**
	 * Non-null only after a load whose description has an autoGridScreen tag while a car context
	 * is set.
	 */
	private AutoGridScreen mainScreen = null;
	/** Showing state of view 0 (phone) and view 1 (car) */
	private final boolean[] showing = new boolean[2];

	public XmlLoader(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		// Built once with a 300 ms timeout and 2 retransmissions; the field is final, so a reload
		// only cleans it and never replaces it.
		egp = new EgProtocol(context, 0, TIMEOUT, RETRANSMIT);
		connectManager = new ConnectSimpleManager(egp);
		// Runs at construction, so with autoconnect on the link comes up as soon as the loader
		// exists.
		updatePreferedConnectState();
	}

	/** Connects to the address in settings when autoconnect is on and the link is down. */
	public void updatePreferedConnectState() {
		// Connects only from STATE_DISCONNECTED, so a link that is already up or being set up is
		// not restarted.
		if (preferences.getBoolean(PREF_KEY_AUTOCONNECT, false) && getState() == ConnectSimpleManager.STATE_DISCONNECTED) {
			connectPrefered();
		}
	}

	public void connectPrefered() {
		// Falls back to the address string resource when no address has been saved.
		connectManager.connect(preferences.getString(PREF_KEY_IP_ADDRESS, context.getString(R.string.pref_ip_address_default)));
	}

	public void disconnect() {
		connectManager.disconnect();
	}

	public int getState() {
		return connectManager.getState();
	}

	public void addStateListener(ActionListener listener) {
		connectManager.addStateListener(listener);
	}

	public void removeStateListener(ActionListener listener) {
		connectManager.removeStateListener(listener);
	}

	/** Where the body page goes; null: the description is not shown on the phone */
	public void setFragmentManager(FragmentManager fragmentManager, int frameId) {
		this.fragmentManager = fragmentManager;
		this.frameId = frameId;
	}

	/** Context of the car screens; null: no car screen is built */
	public void setCarContext(CarContext carContext) {
		this.carContext = carContext;
	}

	public AutoGridScreen getMainScreen() {
		return mainScreen;
	}

	/**
	 * Connect button of the car screens. Its icon follows the connection state like the phone
	 * menu, and a click connects or disconnects.
	 */
	public ActionStrip getConnectAction() {
		// Without a car context no icon can be built, so callers must handle a null strip.
		if (carContext == null) return null;
		int state = getState();
		int icon = R.drawable.ic_connect_disconnected;
		int color = ContextCompat.getColor(context, R.color.disconnected);
		if (state == ConnectSimpleManager.STATE_CONNECTED) {
			icon = R.drawable.ic_connect_connected;
			color = ContextCompat.getColor(context, R.color.connected);
		} else if (state != ConnectSimpleManager.STATE_DISCONNECTED) {
			icon = R.drawable.ic_connect_connecting;
		}
		CarIcon.Builder iconBuilder = new CarIcon.Builder(IconCompat.createWithResource(carContext, icon));
		// the connecting icon gets no tint, as on the phone
		if (icon != R.drawable.ic_connect_connecting) iconBuilder.setTint(CarColor.createCustom(color, color));
		Action action = new Action.Builder()
				.setIcon(iconBuilder.build())
				.setOnClickListener(() -> {
					// The state is read again at click time rather than when the strip was built,
					// so even a stale icon toggles correctly: while connecting, a click
					// disconnects.
					if (getState() != ConnectSimpleManager.STATE_DISCONNECTED) disconnect();
					else connectPrefered();
				})
				.build();
		return new ActionStrip.Builder().addAction(action).build();
	}

	/** Periodic reads run only while the phone (view 0) or the car (view 1) shows a page. */
	public void setShowingState(int view, boolean showing) {
		// view must be 0 or 1, since any other index throws ArrayIndexOutOfBoundsException; the
		// phone off and the car on still enables reads.
		this.showing[view] = showing;
		if (readManager != null) readManager.setPeriodEnabled(this.showing[0] || this.showing[1]);
	}

	/**
	 * Replaces the loaded description with the one of this id.
	 * @return false when no description has this id; nothing changes then
	 */
	public boolean loadXmlID(int id) {
		// The id becomes a resource name with 8 lower-case hex digits, so 0x1A gives id_0000001a;
		// getIdentifier returns 0 when no such raw resource exists.
		int res = context.getResources().getIdentifier(String.format("id_%08x", id), "raw", context.getPackageName());
		if (res == 0) return false;

		// The old read manager and the protocol state are cleaned before anything new is built, so
		// variables of the previous description stop being read.
		if (readManager != null) readManager.clean();
		egp.clean();
		readManager = new ReadManager(connectManager);
		// The new manager takes the current showing state here, because setShowingState reaches
		// only the manager that existed when it was called.
		readManager.setPeriodEnabled(showing[0] || showing[1]);
		// Cleared so that a description without a car screen leaves none from the previous one.
		mainScreen = null;
		try {
			XmlPullParser xmlReader = XmlPullParserFactory.newInstance().newPullParser();
			xmlReader.setInput(context.getResources().openRawResource(res), "UTF-8");
			while (xmlReader.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xmlReader.getEventType() == XmlPullParser.START_TAG) {
					String tagName = xmlReader.getName();
					// Attributes are wrapped for every start tag, even for tags that the checks
					// below ignore.
					AttributeXmlStandard stdAttr = new AttributeXmlStandard(context, egp, xmlReader);
					if (tagName.equals(Header.XML_NAME)) {
						new Header(readManager).setFromXmlAttribute(stdAttr);
					} else if (tagName.equals(Body.XML_NAME) && fragmentManager != null) {
						Body body = new Body(context, readManager, fragmentManager, frameId);
						body.setFromXmlAttribute(stdAttr);
						// allowing state loss: a reload may come while the activity is in the background
						fragmentManager.beginTransaction().replace(frameId, body).commitAllowingStateLoss();
					} else if (tagName.equals(AutoGridScreen.XML_NAME) && carContext != null) {
						mainScreen = new AutoGridScreen(carContext, false, this);
						mainScreen.setFromXmlAttribute(stdAttr);
					}
				}
				// Advances the parser; events other than start tags pass through without effect.
				xmlReader.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the link is already up no connect event will come for the new read manager, so its
		// connect tasks are started here.
		if (connectManager.getConnectState()) readManager.runConnectTasks();
		// Saved as 0x and 8 upper-case digits, the form PREF_KEY_XML_LAST_ID_STR holds.
		preferences.edit().putString(PREF_KEY_XML_LAST_ID_STR, String.format("0x%08X", id)).apply();
		return true;
	}
}
