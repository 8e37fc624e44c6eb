/*
 * Turns one gridItem XML element into an Android Auto grid tile whose icon tint, label text and
 * label colour follow live VmVariable values. The constructor reads every attribute, sets the
 * fixed title and icon, and then walks the parser up to the closing gridItem tag. Along the way it
 * can attach a click handler that either sends a command value or opens a nested AutoGridScreen.
 * getGridItem is called again on every template refresh. It re-evaluates the variable conditions
 * on the same reused builders and returns a freshly built GridItem.
 */
package eg.xml.auto;

import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.OnClickListener;
import androidx.core.graphics.drawable.IconCompat;

import org.xmlpull.v1.XmlPullParser;

import eg.protocol.VmVariable;
import eg.protocol.VmVariableBit;
import eg.xml.AttributeXmlStandard;
import eg.xml.XmlLoader;

import pl.ralrifen.eglerta.R;

/**
 * Keeps the parsed configuration and one long-lived GridItem.Builder and CarIcon.Builder, so
 * settings from earlier getGridItem calls stay on the builders unless they are overwritten.
 */
public class AutoGridItem {
	public static final String XML_NAME = "gridItem";
	private final CarContext carContext;
	private final XmlLoader loader;

	private final GridItem.Builder gridItemBuilder;
	private final CarIcon.Builder carIconBuilder;

	private String label = null;
	/**
	 * labelText keeps the static label from XML; label is working state that getGridItem
	 * recomputes from labelText on each call.
	 */
	private String labelText = null;
	private VmVariable labelNumberVar = null;
	private int labelNumberScale = 1000;
	private int labelNumberOffset = 0;
	private int labelNumberDot = 0;
	private Integer labelNumberHideValue = null;
	private String labelBooleanTrue = null;
	private String labelBooleanFalse = null;
	private VmVariableBit labelBooleanVarBit = null;
	private VmVariable labelBooleanVar = null;
	private int labelBooleanVarValue = 0;
	/**
	 * A mask of all ones makes the condition an exact equality between the variable and
	 * labelBooleanVarValue; the other two masks default the same way.
	 */
	private int labelBooleanVarMask = 0xFFFFFFFF;
	private CarColor labelColor = null;
	private CarColor labelColorTrue = null;
	private CarColor labelColorFalse = null;
	private VmVariableBit labelColorVarBit = null;
	private VmVariable labelColorVar = null;
	private int labelColorVarValue = 0;
	private int labelColorVarMask = 0xFFFFFFFF;
	private VmVariable cmdVar = null;
	private int cmdValue = 0;
	private CarColor iconColor = null;
	private CarColor iconColorTrue = null;
	private CarColor iconColorFalse = null;
	private VmVariableBit iconColorVarBit = null;
	private VmVariable iconColorVar = null;
	private int iconColorVarValue = 0;
	private int iconColorVarMask = 0xFFFFFFFF;

	public AutoGridItem(final CarContext carContext, final AttributeXmlStandard attStd, final XmlLoader loader) {
		this.carContext = carContext;
		this.loader = loader;
		gridItemBuilder = new GridItem.Builder();
		String icon = null;
		String unit = null;
		// Attributes are matched by exact name; unknown ones are ignored, and a malformed number
		// in Integer.decode throws out of the constructor.
		for (int i = 0; i < attStd.xmlReader.getAttributeCount(); i++) {
			String name = attStd.xmlReader.getAttributeName(i);
			String value = attStd.xmlReader.getAttributeValue(i);
			if (name.equals("icon")) icon = value;
			else if (name.equals("unit")) unit = attStd.parseString(value);
			else if (name.equals("iconColor")) iconColor = parseCarColor(value);
			else if (name.equals("iconColorTrue")) iconColorTrue = parseCarColor(value);
			else if (name.equals("iconColorFalse")) iconColorFalse = parseCarColor(value);
			else if (name.equals("iconColorVarBit")) iconColorVarBit = attStd.findVarBit(value);
			else if (name.equals("iconColorVar")) iconColorVar = attStd.findVar(value);
			else if (name.equals("iconColorVarValue")) iconColorVarValue = Integer.decode(value);
			else if (name.equals("iconColorVarMask")) iconColorVarMask = Integer.decode(value);
			else if (name.equals("label")) label = labelText = attStd.parseString(value);
			else if (name.equals("labelNumberVar")) labelNumberVar = attStd.findVar(value);
			else if (name.equals("labelNumberScale")) labelNumberScale = Integer.decode(value);
			else if (name.equals("labelNumberOffset")) labelNumberOffset = Integer.decode(value);
			else if (name.equals("labelNumberDot")) labelNumberDot = Integer.decode(value);
			else if (name.equals("labelNumberHideValue")) labelNumberHideValue = Integer.decode(value);
			else if (name.equals("labelBooleanTrue")) labelBooleanTrue = attStd.parseString(value);
			else if (name.equals("labelBooleanFalse")) labelBooleanFalse = attStd.parseString(value);
			else if (name.equals("labelBooleanVarBit")) labelBooleanVarBit = attStd.findVarBit(value);
			else if (name.equals("labelBooleanVar")) labelBooleanVar = attStd.findVar(value);
			else if (name.equals("labelBooleanVarValue")) labelBooleanVarValue = Integer.decode(value);
			else if (name.equals("labelBooleanVarMask")) labelBooleanVarMask = Integer.decode(value);
			else if (name.equals("labelColor")) labelColor = parseCarColor(value);
			else if (name.equals("labelColorTrue")) labelColorTrue = parseCarColor(value);
			else if (name.equals("labelColorFalse")) labelColorFalse = parseCarColor(value);
			else if (name.equals("labelColorVarBit")) labelColorVarBit = attStd.findVarBit(value);
			else if (name.equals("labelColorVar")) labelColorVar = attStd.findVar(value);
			else if (name.equals("labelColorVarValue")) labelColorVarValue = Integer.decode(value);
			else if (name.equals("labelColorVarMask")) labelColorVarMask = Integer.decode(value);
			else if (name.equals("cmdVar")) cmdVar = attStd.findVar(value);
			else if (name.equals("cmdValue")) cmdValue = Integer.decode(value);
		}
		// A missing name gives the literal title "null"; a unit is appended after a space, so name
		// "Speed" with unit "km/h" gives "Speed km/h".
		if ( attStd.name == null) gridItemBuilder.setTitle("null");
		else if (unit != null ) gridItemBuilder.setTitle(attStd.name+" "+unit);
		else gridItemBuilder.setTitle(attStd.name);
				
		int res = 0;
		// getIdentifier returns 0 when no drawable has that name, so both a missing icon attribute
		// and an unknown name fall back to ic_xml_null.
		if ((icon != null) && ((res = carContext.getResources().getIdentifier(icon, "drawable", this.carContext.getPackageName()) ) != 0) ) {
			carIconBuilder = new CarIcon.Builder( IconCompat.createWithResource(this.carContext, res));
		}else {
			carIconBuilder = new CarIcon.Builder( IconCompat.createWithResource(this.carContext, R.drawable.ic_xml_null));
		}
		if (cmdVar != null)
			gridItemBuilder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick() {
					Log.i("AutoGridItem", "onClick - send cmd");
					// Sets cmdValue on cmdVar and then calls write(), which is the same call order
					// used by every click.
					cmdVar.setInt(cmdValue, true);
					cmdVar.write();
				}
			});

		try {
			// The loop starts on the gridItem start tag itself and stops at the matching end tag
			// or at the end of the document, leaving the parser there for the calling screen to
			// advance.
			while (true) {
				// get current event
				int type;
				type = attStd.xmlReader.getEventType();
				// if exit, exit...
				if (type == XmlPullParser.END_DOCUMENT)
					break;
				// if start TAG
				if (type == XmlPullParser.START_TAG) {
					String tagName = attStd.xmlReader.getName();
					final AttributeXmlStandard stdAttr = new AttributeXmlStandard(attStd);
					// A nested autoGridScreen is parsed here and consumes its own elements. Its
					// listener is set after any cmdVar listener, so it is the one that stays on
					// the builder.
					if (tagName.equals(AutoGridScreen.XML_NAME)){
						if (this.carContext != null)
							gridItemBuilder.setOnClickListener(new OnClickListener() {
								// The nested screen is built and filled once, at parse time,
								// inside the instance initializer below.
								private AutoGridScreen autoGridScreen= new AutoGridScreen(carContext, true, loader);
								// constructor
								{
									// Read gridScreen Data
									autoGridScreen.setFromXmlAttribute(stdAttr);
								}
								
								@Override
								public void onClick() {
									Log.i("AutoGridItem", "onClick - change screen");
									// new screen
									if(autoGridScreen.isdDestroyed()) autoGridScreen = new AutoGridScreen(autoGridScreen);
									// Change screen
									autoGridScreen.getScreenManager().push(autoGridScreen);
								}
							});
					}
				} else if (type == XmlPullParser.END_TAG) {
					// if exit from gridItem - break
					if (attStd.xmlReader.getName().equals(XML_NAME))
						break;
				}
				//  next XML parser event
				attStd.xmlReader.next();
			}
		} catch (Exception e) {
			// Any parse error ends the walk early; the item keeps whatever it had already read.
			System.err.printf("XML line: %d\n", attStd.xmlReader.getLineNumber() );
			e.printStackTrace();
		}
	}

	/**
	 * Names not listed here give null, which getGridItem treats as unset: the icon is tinted
	 * DEFAULT and the label gets no colour span.
	 */
	private CarColor parseCarColor(final String value) {
		if ( value.equals("colorCarPrimary")) return CarColor.PRIMARY;
		if ( value.equals("colorCarSecondary")) return CarColor.SECONDARY;
		if ( value.equals("colorCarBlue")) return CarColor.BLUE;
		if ( value.equals("colorCarGreen")) return CarColor.GREEN;
		if ( value.equals("colorCarRed")) return CarColor.RED;
		if ( value.equals("colorCarYellow")) return CarColor.YELLOW;
		if ( value.equals("colorCarDefault")) return CarColor.DEFAULT;
		return null;
	}
	
	//          G E T   G R I D   I T E M
	public GridItem getGridItem() {
		
		// Get ICON color with VAR condition
		CarColor localCarColor = iconColor;
		// Masked comparison. With mask 0x0F and value 0x03, a variable of 0x23 matches, so
		// iconColorTrue is used. An unset true or false colour falls back to DEFAULT.
		if (iconColorVar != null) {
			if ((iconColorVar.getInt() & iconColorVarMask) == (iconColorVarMask & iconColorVarValue)) {
				localCarColor = iconColorTrue;
			} else {
				localCarColor = iconColorFalse;
			}
		}
		// The bit test runs after the masked test, so the bit decides the colour when both are
		// configured.
		if (iconColorVarBit != null) {
			if (iconColorVarBit.getBit()) {
				localCarColor = iconColorTrue;
			} else {
				localCarColor = iconColorFalse;
			}
		}
		if ( localCarColor == null ) {
			localCarColor = CarColor.DEFAULT;
		}
		gridItemBuilder.setImage(carIconBuilder.setTint(localCarColor).build());
		
		// Starts from the static text on every call so that a number or boolean text from the
		// previous refresh does not carry over.
		label = labelText;
		int value = 0;
		if (labelNumberVar != null) {
			value = labelNumberVar.getInt();
			// The hide value is compared with the raw variable before scaling; the Integer is
			// unboxed, so the comparison is numeric.
			if (labelNumberHideValue == null || labelNumberHideValue != value) {
				// Computed in long so value times scale cannot overflow int, then divided by 1000.
				// For example, value 72, scale 1500 and offset 500 give (108000+500)/1000 = 108,
				// and integer division truncates toward zero.
				value = (int) (((long) value * labelNumberScale + labelNumberOffset) / 1000);
				StringBuilder str = new StringBuilder(Integer.toString(value));
				
				// Inserts a decimal point labelNumberDot digits from the right, zero-padding
				// first. For example, 1234 with dot 2 gives "12.34", and 5 with dot 2 becomes
				// "005" and then "0.05".
				if (labelNumberDot > 0) {
					if (value >= 0) {
						while (str.length() < labelNumberDot + 1) {
							str.insert(0, "0");
						}
					} else {
						// For negatives the sign is stripped before padding and restored
						// afterwards, so -5 with dot 2 becomes "5", then "005", then "-005", then
						// "-0.05".
						str = new StringBuilder(str.substring(1, str.length()));
						while (str.length() < labelNumberDot + 1) {
							str.insert(0, "0");
						}
						str.insert(0, "-");
					}
	
					str = new StringBuilder(
							str.substring(0, str.length() - labelNumberDot) + "."
									+ str.substring(str.length() - labelNumberDot, str.length()));
				}
				label = str.toString();
			} else if (label == null) {
				// hidden with no static label: the builder's earlier number text is replaced
				label = "";
			}
		}
		

		//VAR VALUE
		if (labelBooleanVar != null) {
			value = labelBooleanVar.getInt();
			// A matching condition applies only a configured text; if labelBooleanTrue or
			// labelBooleanFalse is null, the earlier label is kept.
			if ((value & labelBooleanVarMask) == (labelBooleanVarMask & labelBooleanVarValue)) {
				if (labelBooleanTrue != null)
					label = labelBooleanTrue;
			} else {
				if (labelBooleanFalse != null)
					label = labelBooleanFalse;
			}
		}
		//VAR BIT VALUE
		if (labelBooleanVarBit != null) {
			// Evaluated after the masked variable, so the bit's text wins when both are
			// configured.
			if (labelBooleanVarBit.getBit()) {
				if (labelBooleanTrue != null) {
					label = labelBooleanTrue;
				}
			} else {
				if (labelBooleanFalse != null) {
					label = labelBooleanFalse;
				}
			}
		}

		// Same precedence as the icon colour, but a null result here leaves the label without a
		// colour span rather than defaulting.
		localCarColor = labelColor;
		if (labelColorVar != null) {
			if ((labelColorVar.getInt() & labelColorVarMask) == (labelColorVarMask & labelColorVarValue)) {
				localCarColor = labelColorTrue;
			} else {
				localCarColor = labelColorFalse;
			}
		}
		if (labelColorVarBit != null) {
			if (labelColorVarBit.getBit()) {
				localCarColor = labelColorTrue;
			} else {
				localCarColor = labelColorFalse;
			}
		}
		// When label ends up null, setText is skipped and whatever text the reused builder already
		// holds stays in place.
		if (label != null) {
			if (localCarColor != null) {
				// Set color
				SpannableString text = new SpannableString(label);
				// The span covers the whole label, from index 0 to its length.
				text.setSpan(ForegroundCarColorSpan.create(localCarColor), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Set label
				gridItemBuilder.setText(text);
			} else {
				// Set label
				gridItemBuilder.setText(label);
			}
		}
		return gridItemBuilder.build();
	}


}
