/*
 * Reads the attributes of the element the pull parser is currently on, once, in the constructor,
 * and resolves variable addresses against the EgProtocol memories. The stored values are later
 * applied to a view. Callers construct it while the parser sits on a START_TAG. They then call
 * setLayoutParameters after the view has layout params from its parent, and setVisibility to tie
 * the view's visibility to a variable or bit through change listeners. Colors and strings may be
 * literal values or name R.color and R.string resources, which are looked up by reflection.
 * Results are kept in public fields for other layout code, and in private fields used by the two
 * apply methods.
 */
package eg.xml;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import eg.protocol.EgProtocol;
import eg.protocol.VmListenerChange;
import eg.protocol.VmListenerChangeBit;
import eg.protocol.VmMemory;
import eg.protocol.VmVariable;
import eg.protocol.VmVariableBit;

import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;

import pl.ralrifen.eglerta.R;

/**
 * Standard XML attribute parsing for layout elements
 */
public class AttributeXmlStandard {
	/**
	 * Special keywords - not visible due to unknown view mode
	 * @see #visibleMode
	 */
	public static final int VISIBLE_UNKNOWN = -1;
	/**
	 * Special keywords - always visible (if not invisible)
	 * @see #visibleMode
	 */
	public static final int VISIBLE_ALL = 0;
	/**
	 * Special keywords - visible only in normal view mode
	 * @see #visibleMode
	 */
	public static final int VISIBLE_NORMAL = 1;
	/**
	 * Special keywords - visible only in expert view mode
	 * @see #visibleMode
	 */
	public static final int VISIBLE_EXPERT = 2;
	/**
	 * Special keywords - visible only in debug view mode
	 * @see #visibleMode
	 */
	public static final int VISIBLE_DEBUG = 3;
	/**
	 * Special keyword - not invisible due to unknown view mode
	 * @see #invisibleMode
	 */
	public static final int INVISIBLE_UNKNOWN = -1;
	/**
	 * Special keyword - never invisible (depending on other conditions)
	 * @see #invisibleMode
	 */
	public static final int INVISIBLE_NONE = 0;
	/**
	 * Special keyword - invisible only in normal view mode
	 * @see #invisibleMode
	 */
	public static final int INVISIBLE_NORMAL = 1;
	/**
	 * Special keyword - invisible only in expert view mode
	 * @see #invisibleMode
	 */
	public static final int INVISIBLE_EXPERT = 2;
	/**
	 * Special keyword - invisible only in debug view mode
	 * @see #invisibleMode
	 */
	public static final int INVISIBLE_DEBUG = 3;
	
	/** XML parser (input file) */
	public XmlPullParser xmlReader = null;
	/** EG Protocol */
	public EgProtocol egp = null;
	/** Android context */
	public Context context = null;
	
	// -------------------------------
	// XML attributes
	/** Parameter name */
	public String name = null;
	/** Color (when applied to some text view) */
	public Integer color = null;
	/**
	 * Parsed like color; stays null when the attribute is absent or the resource lookup fails.
	 */
	public Integer backgroundColor = null;
	/** Variable identifier (memory and variable names) */
	public String varStr = null;
	/** Variable to edit */
	public VmVariable var = null;
	/** Variable bit to edit (bit in byte, word, dword) */
	public VmVariableBit varBit = null;
	/** See {@link #VISIBLE_ALL} etc */
	public int visibleMode = VISIBLE_ALL;
	/** See {@link #INVISIBLE_NONE} etc */
	public int invisibleMode = INVISIBLE_NONE;
	/**
	 * Size in dp as written, or the negative WRAP_CONTENT or MATCH_PARENT constants, which
	 * setLayoutParameters passes through unconverted.
	 */
	private int height = LayoutParams.WRAP_CONTENT;
	private int width = LayoutParams.WRAP_CONTENT;
	/**
	 * Raw comma list "top,right,bottom,left" in dp, split and converted only in
	 * setLayoutParameters; null means the margins are left untouched.
	 */
	private String margin = null;
	/**
	 * Same format as margin; null leaves the view's padding as it is.
	 */
	private String padding = null;
	/**
	 * 0 means no gravity was given, so the layout params keep their own.
	 */
	private int gravity = 0;
	private float weight = 0;
	/**
	 * When set, visibility follows this bit; it is resolved from a "memory.variable.bit" address.
	 */
	private VmVariableBit visibleVarBit = null;
	private VmVariable visibleVar = null;
	/**
	 * This value and the variable's value are both ANDed with visibleVarMask before comparing; the
	 * default all-ones mask compares every bit.
	 */
	private int visibleVarValue = 0;	// value to compare
	private int visibleVarMask = 0xFFFFFFFF;	// bit mask applied to variable when comparing
	private boolean visibleInvert = false;
	private boolean visibleGone = false;	// default: change to "INVISIBLE"
	/**
	 * Integer.MIN_VALUE equals GridLayout.UNDEFINED, so without a row or col attribute the grid
	 * places the cell itself.
	 */
	private int row = Integer.MIN_VALUE;
	private int col = Integer.MIN_VALUE;
	private int rowSpan = 1;
	private int colSpan = 1;
	private float rowWeight = 0;
	private float colWeight = 0;
	
	/**
	 * Create standard XML parser
	 * @param inContext android application context
	 * @param inEgp EG protocol for variable finding
	 * @param inXml XML reader
	 */
	public AttributeXmlStandard(Context inContext, EgProtocol inEgp, XmlPullParser inXml) {
		xmlReader = inXml;
		egp = inEgp;
		context = inContext;
		// -1 marks that no numeric "bit" attribute was given. It is used only after the loop, so
		// "bit" may appear before or after "var".
		int tmpBit = -1;
		// Unknown keys are skipped, and a repeated key overwrites the earlier value. Numeric
		// values go through Integer.valueOf or Float.valueOf, so a non-numeric value throws
		// NumberFormatException out of the constructor.
		for (int i = 0; i < xmlReader.getAttributeCount(); i ++) {
			String key = xmlReader.getAttributeName(i);
			String val = xmlReader.getAttributeValue(i);
			if (key.equals("name")) {
				name = parseString(val);
			} else if (key.equals("color")) {
				color = parseColor(val);
			} else if (key.equals("backgroundColor")) {
				backgroundColor = parseColor(val);
			} else if (key.equals("var")) {
				varStr = val;
			} else if (key.equals("bit")) {
				tmpBit = Integer.valueOf(val);
			} else if (key.equals("visibleMode")) {
				// Any other word yields VISIBLE_UNKNOWN rather than keeping the default.
				if (val.equalsIgnoreCase("all")) {
					visibleMode = VISIBLE_ALL;
				} else if (val.equalsIgnoreCase("normal")) {
					visibleMode = VISIBLE_NORMAL;
				} else if (val.equalsIgnoreCase("expert")) {
					visibleMode = VISIBLE_EXPERT;
				} else if (val.equalsIgnoreCase("debug")) {
					visibleMode = VISIBLE_DEBUG;
				} else {
					visibleMode = VISIBLE_UNKNOWN;
				}
			} else if (key.equals("invisibleMode")) {
				if (val.equalsIgnoreCase("none")) {
					invisibleMode = INVISIBLE_NONE;
				} else if (val.equalsIgnoreCase("normal")) {
					invisibleMode = INVISIBLE_NORMAL;
				} else if (val.equalsIgnoreCase("expert")) {
					invisibleMode = INVISIBLE_EXPERT;
				} else if (val.equalsIgnoreCase("debug")) {
					invisibleMode = INVISIBLE_DEBUG;
				} else {
					invisibleMode = INVISIBLE_UNKNOWN;
				}
			} else if (key.equals("visibleVarBit")) {
				visibleVarBit = findVarBit(val);
			} else if (key.equals("visibleVar")) {
				visibleVar = findVar(val);
			} else if (key.equals("visibleVarValue")) {
				// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal; for
				// example "0x10" gives 16.
				visibleVarValue = Integer.decode(val).intValue();
			} else if (key.equals("visibleVarMask")) {
				visibleVarMask = Integer.decode(val).intValue();
			} else if (key.equals("visibleInvert")) {
				// Only "true" (in any case) changes the flag; other values keep the default false.
				if (val.equalsIgnoreCase("true")) {
					visibleInvert = true;
				}
			} else if (key.equals("visibleGone")) {
				if (val.equalsIgnoreCase("true")) {
					visibleGone = true;
				}
			} else if (key.equals("height")) {
				if (val.equalsIgnoreCase("WRAP_CONTENT")) {
					height = LayoutParams.WRAP_CONTENT;
				} else if (val.equalsIgnoreCase("MATCH_PARENT")) {
					height = LayoutParams.MATCH_PARENT;
				} else {
					// A plain number, taken as dp and scaled later in setLayoutParameters.
					height = Integer.valueOf(val);
				}
			} else if (key.equals("width")) {
				if (val.equalsIgnoreCase("WRAP_CONTENT")) {
					width = LayoutParams.WRAP_CONTENT;
				} else if (val.equalsIgnoreCase("MATCH_PARENT")) {
					width = LayoutParams.MATCH_PARENT;
				} else {
					width = Integer.valueOf(val);
				}
			} else if (key.equals("margin")) {
				margin = val;
			} else if (key.equals("padding")) {
				padding = val;
			} else if (key.equals("gravity")) {
				// Only a single keyword is recognised, and an unmatched value leaves the previous
				// gravity.
				if (val.equalsIgnoreCase("bottom")) {
					gravity = Gravity.BOTTOM;
				} else if (val.equalsIgnoreCase("top")) {
					gravity = Gravity.TOP;
				} else if (val.equalsIgnoreCase("left")) {
					gravity = Gravity.LEFT;
				} else if (val.equalsIgnoreCase("right")) {
					gravity = Gravity.RIGHT;
				} else if (val.equalsIgnoreCase("start")) {
					gravity = Gravity.START;
				} else if (val.equalsIgnoreCase("end")) {
					gravity = Gravity.END;
				} else if (val.equalsIgnoreCase("center")) {
					gravity = Gravity.CENTER;
				} else if (val.equalsIgnoreCase("center_horizontal")) {
					gravity = Gravity.CENTER_HORIZONTAL;
				} else if (val.equalsIgnoreCase("center_vertical")) {
					gravity = Gravity.CENTER_VERTICAL;
				} else if (val.equalsIgnoreCase("fill")) {
					gravity = Gravity.FILL;
				} else if (val.equalsIgnoreCase("fill_horizontal")) {
					gravity = Gravity.FILL_HORIZONTAL;
				} else if (val.equalsIgnoreCase("fill_vertical")) {
					gravity = Gravity.FILL_VERTICAL;
				} else if (val.equalsIgnoreCase("clip_horizontal")) {
					gravity = Gravity.CLIP_HORIZONTAL;
				} else if (val.equalsIgnoreCase("clip_vertical")) {
					gravity = Gravity.CLIP_VERTICAL;
				}
			} else if (key.equals("weight")) {
				weight = Float.valueOf(val);
			} else if (key.equals("row")) {
				row = Integer.valueOf(val);
			} else if (key.equals("col")) {
				col = Integer.valueOf(val);
			} else if (key.equals("rowSpan")) {
				rowSpan = Integer.valueOf(val);
			} else if (key.equals("colSpan")) {
				colSpan = Integer.valueOf(val);
			} else if (key.equals("rowWeight")) {
				rowWeight = Float.valueOf(val);
			} else if (key.equals("colWeight")) {
				colWeight = Float.valueOf(val);
			}
		}
		// Resolved after the loop so the bit attribute is known. Dots and commas both separate
		// parts, so "m1.speed.3" becomes the tokens m1, speed and 3. The memory supplies the
		// variable, the third token supplies the bit, and only if that fails is the numeric bit
		// attribute tried. varStr keeps the comma form afterwards.
		if (varStr != null) {
			varStr = varStr.replace('.', ',');
			String[] tokens = varStr.split(",");
			if (tokens.length >= 2) {
				VmMemory mem = egp.getMemory(tokens[0]);
				if (mem != null) {
					var = mem.getVar(tokens[1]);
				}
				if (var != null) {
					if (tokens.length >= 3) {
						varBit = var.getVarBit(tokens[2]);
					}
					if (varBit == null && tmpBit > -1) {
						varBit = var.getVarBit(tmpBit);
					}
				}
			}
		}
	}
	
	/**
	 * Values starting with "#" are converted by Color.parseColor; because that call sits outside
	 * the try, it throws for a malformed value. Any other value is taken as a field name in
	 * R.color: getInt reads the static resource id, and the color is resolved against the context
	 * theme. A missing name or a failed lookup prints the trace and returns null.
	 */
	public Integer parseColor(String color) {
		if (color.startsWith("#")) {
			return Color.parseColor(color);
		}
		try {
			Field idField = R.color.class.getDeclaredField(color);
			return context.getResources().getColor(idField.getInt(idField), context.getTheme());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String parseString(String str) {
		if (str.startsWith("@string/")) {
			String nazwa = str.substring(8);
			try {
				Field idField = R.string.class.getDeclaredField(nazwa);
				return context.getResources().getString(idField.getInt(idField));
			} catch (Exception e) {
				e.printStackTrace();
				return "###";
			}
		} else {
			return str;
		}
	}

	/**
	 * Construct from old element (in fact - clone,
	 * just the same constructor input)
	 * @param input source element
	 */
	public AttributeXmlStandard (AttributeXmlStandard input) {
		// Re-reads the attributes at the parser's current position, so the result matches input
		// only while the parser has not moved past input's element.
		this(input.context, input.egp, input.xmlReader);
	}
	
	/**
	 * Apply attributes to view's layout parameters
	 * @param view Android view to setup
	 */
	public void setLayoutParameters(View view) {
		// The view must already have layout params from its parent; these are mutated and then set
		// back. Positive sizes are dp, so width 100 at density 2.0 gives 200 px, while 0 and the
		// negative constants pass through as they are.
		Resources r = view.getContext().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int wt = width;
		int ht = height;
		if (wt > 0) {
			wt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
		}
		if (ht > 0) {
			ht = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
		}
		params.width = wt;
		params.height = ht;
		
		int marginTop = 0, marginBottom = 0, marginLeft = 0, marginRight = 0;
		if (margin != null) {
			// order in attribute: top, right, bottom, left
			String[] tmpMargins = margin.trim().split(",");
			// Only the whole string is trimmed, so tokens must have no spaces around the commas.
			// Missing trailing values stay 0: "4,8" gives top 4dp, right 8dp, and bottom and left
			// 0.
			if (tmpMargins.length > 0) {
				marginTop = Integer.valueOf(tmpMargins[0]);
				marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						marginTop, metrics);
			}
			if (tmpMargins.length > 1) {
				marginRight = Integer.valueOf(tmpMargins[1]);
				marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						marginRight, metrics);
			}
			if (tmpMargins.length > 2) {
				marginBottom = Integer.valueOf(tmpMargins[2]);
				marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						marginBottom, metrics);
			}
			if (tmpMargins.length > 3) {
				marginLeft = Integer.valueOf(tmpMargins[3]);
				marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						marginLeft, metrics);
			}
		}
		// Margins, gravity and weight are applied only for LinearLayout and GridLayout params;
		// other params keep just the width and height. setMargins takes left, top, right, bottom,
		// which reorders the attribute's top-right-bottom-left sequence.
		if (params instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) params;
			if (margin != null) {
				linParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			}
			if (gravity != 0) {
				linParams.gravity = gravity;
			}
			if (weight != 0) {
				linParams.weight = weight;
			}
		}
		else if (params instanceof GridLayout.LayoutParams) {
			GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) params;
			if (margin != null) {
				gridParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			}
			// The row and column specs are always replaced with the given span and weight, even
			// when row and col are undefined.
			gridParams.rowSpec = GridLayout.spec(row, rowSpan, rowWeight);
			gridParams.columnSpec = GridLayout.spec(col, colSpan, colWeight);
			if (gravity != 0) {
				gridParams.setGravity(gravity);
			}
		}
		// Setting the params back makes the view pick up the mutated values.
		view.setLayoutParams(params);
		
		// Padding replaces all four sides, and any side not listed becomes 0 rather than keeping
		// its old value.
		if (padding != null) {
			// order in attribute: top, right, bottom, left
			String[] tmpPaddings = padding.trim().split(",");
			int paddingTop = 0, paddingBottom = 0, paddingLeft = 0, paddingRight = 0;
			if (tmpPaddings.length > 0) {
				paddingTop = Integer.valueOf(tmpPaddings[0]);
				paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						paddingTop, metrics);
			}
			if (tmpPaddings.length > 1) {
				paddingRight = Integer.valueOf(tmpPaddings[1]);
				paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						paddingRight, metrics);
			}
			if (tmpPaddings.length > 2) {
				paddingBottom = Integer.valueOf(tmpPaddings[2]);
				paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						paddingBottom, metrics);
			}
			if (tmpPaddings.length > 3) {
				paddingLeft = Integer.valueOf(tmpPaddings[3]);
				paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						paddingLeft, metrics);
			}
			view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}
	
	/**
	 * Registers change listeners on the bit and/or variable named by visibleVarBit and visibleVar;
	 * without either, nothing happens. If both are set, each listener writes visibility on its
	 * own, so the latest change wins. A listener shows the view when its condition holds, with
	 * visibleInvert negating the condition. Otherwise it hides the view as GONE or INVISIBLE,
	 * depending on visibleGone.
	 */
	public void setVisibility(View pView) {
		if (visibleVarBit != null) {
			VmListenerChangeBit vis = new VmListenerChangeBit() {
				private final View view = pView;
				@Override
				public void changeBitListener(VmVariable var, int bit) {
					boolean value = var.getBit(bit);
					if (visibleInvert) value = !value;
					if (value) {
						view.setVisibility(View.VISIBLE);
					} else {
						if (visibleGone) {
							view.setVisibility(View.GONE);
						} else {
							view.setVisibility(View.INVISIBLE);
						}
					}
				}
			};
			visibleVarBit.addChangeListener(vis, true);
		}
		if (visibleVar != null) {
			VmListenerChange vis = new VmListenerChange() {
				private final View view = pView;
				@Override
				public void changeListener(VmVariable var) {
					int valueInt = var.getInt();
					// Example: with mask 0x0F, value 5 and variable 0x35, 0x35&0x0F is 5, which
					// equals 5&0x0F, so the view is shown.
					boolean value = ((valueInt & visibleVarMask) == (visibleVarValue & visibleVarMask));
					if (visibleInvert) value = !value;
					if (value) {
						view.setVisibility(View.VISIBLE);
					} else {
						if (visibleGone) {
							view.setVisibility(View.GONE);
						} else {
							view.setVisibility(View.INVISIBLE);
						}
					}
				}
			};
			visibleVar.addChangeListener(vis, true);
		}
	}
	
	/**
	 * Resolves "memory.variable" (dot or comma separated) to a variable, ignoring any extra
	 * tokens. A null address, fewer than two tokens or an unknown memory gives null.
	 */
	public VmVariable findVar(String address) {
		if (address != null) {
			address = address.replace('.', ',');
			String[] tokens = address.split(",");
			if (tokens.length >= 2) {
				VmMemory mem = egp.getMemory(tokens[0]);
				if (mem != null) {
					return mem.getVar(tokens[1]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Works like findVar but needs a third token naming the bit, as in "m1,flags,ready"; any
	 * missing part gives null.
	 */
	public VmVariableBit findVarBit(String address) {
		if (address != null) {
			address = address.replace('.', ',');
			String[] tokens = address.split(",");
			if (tokens.length >= 3) {
				VmMemory mem = egp.getMemory(tokens[0]);
				if (mem != null) {
					VmVariable var = mem.getVar(tokens[1]);
					if (var != null) {
						return var.getVarBit(tokens[2]);
					}
				}
			}
		}
		return null;
	}
}
