/*
 * Builds a button that opens a centred popup holding a scrollable list of text rows, and uses the
 * list to pick a value for the element's variable. The rows come from the buttonParam element's
 * item and items children. Scrolling marks the row at the top of the view, rounded to the nearest
 * row, and OK turns the marked row into an integer and writes it to the variable. When the
 * variable changes, its value is turned back into a row index: the list scrolls there and the
 * button shows that row's text. A row's value is either an explicit value from its item or is
 * derived from its position through divider and offset.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import eg.protocol.VmListenerChange;
import eg.protocol.VmVariable;
import eg.xml.AttributeXmlStandard;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import pl.ralrifen.eglerta.R;

public class ButtonParam extends ButtonAbstract {
    public static final String XML_NAME = "buttonParam";

    private final AttributeXmlStandard stdAttr;

    // Maps an explicit item value to its position in the list
    private static class ValueIndex {
        /**
         * value is the integer written and read for the row at position index; only items with a
         * value attribute get an entry.
         */
        int value, index;

        ValueIndex(int value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    /**
     * Row texts in popup order; a position in this list is the row index used by markIndex, the
     * scroll maths and ValueIndex.index. An item without a name adds a null entry.
     */
    private final ArrayList<String> nameModelList = new ArrayList<String>();
    private final ArrayList<ValueIndex> valueIndexList = new ArrayList<ValueIndex>();

    private final ScrollView scrollView;
    private final LinearLayout modelLayout;
    private final PopupWindow popUp;
    /**
     * Highlighted row, or -1 when none is marked; only setMarkIndex changes it, and OK writes the
     * value derived from it.
     */
    private int markIndex;

    /**
     * Scale and shift between row index and value for rows without an explicit value: value =
     * (index - offset) * divider and index = value / divider + offset. With the defaults 1 and 0,
     * row index and value are equal.
     */
    int divider = 1;
    int offset = 0;

    public ButtonParam(Context ctx, AttributeXmlStandard std) {
        super(new ContextThemeWrapper(ctx, R.style.Theme_EGProtocol_Button), std);
        stdAttr = std;
        markIndex = -1;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.param_popup, null);
        scrollView = popupView.findViewById(R.id.paramPopupScrollView);
        modelLayout = popupView.findViewById(R.id.paramPopupModel);
        TextView header = popupView.findViewById(R.id.paramPopupHeader);

        popUp = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popUp.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Only divider and offset are read from the element's own attributes; Integer.decode
        // accepts decimal, hex with 0x or #, and octal with a leading 0.
        for (int i = 0; i < stdAttr.xmlReader.getAttributeCount(); i++) {
            String attrName = stdAttr.xmlReader.getAttributeName(i);
            String attrValue = stdAttr.xmlReader.getAttributeValue(i);
            if (attrName.equals("divider"))
                divider = Integer.decode(attrValue);
            else if (attrName.equals("offset"))
                offset = Integer.decode(attrValue);
        }

        try {
            // The reader starts on the buttonParam start tag, so the first pass sees that tag,
            // which is neither item nor items and adds no rows. The loop then walks nested tags
            // until the matching end tag or the end of the document; on a parse error it logs and
            // keeps the rows read so far.
            for (; ; ) {
                int ev = stdAttr.xmlReader.getEventType();

                if (ev == XmlPullParser.END_DOCUMENT)
                    break;

                if (ev == XmlPullParser.START_TAG) {
                    String xmlName = stdAttr.xmlReader.getName();
                    String name = null;
                    Integer value = null;
                    // Per-tag defaults: an items tag without attributes yields a single row "0",
                    // since min and max are both 0 and step is 1.
                    int min = 0, max = 0, step = 1, dot = 0;
                    for (int i = 0; i < stdAttr.xmlReader.getAttributeCount(); i++) {
                        String attrName = stdAttr.xmlReader.getAttributeName(i);
                        String attrValue = stdAttr.xmlReader.getAttributeValue(i);
                        if (attrName.equals("name"))
                            name = attrValue;
                        else if (attrName.equals("min"))
                            min = Integer.decode(attrValue);
                        else if (attrName.equals("max"))
                            max = Integer.decode(attrValue);
                        else if (attrName.equals("step"))
                            step = Integer.decode(attrValue);
                        else if (attrName.equals("dot"))
                            dot = Integer.decode(attrValue);
                        else if (attrName.equals("value"))
                            value = Integer.decode(attrValue);
                    }

                    if (xmlName.equals("item")) {
                        // The explicit value is tied to the position the name is about to take, so
                        // it is recorded before the name is added.
                        if (value != null)
                            valueIndexList.add(new ValueIndex(value, nameModelList.size()));
                        nameModelList.add(name);
                    }

                    // Generate a numeric range, shifted by "dot" decimal places
                    if (xmlName.equals("items")) {
                        // fDot is 10 to the power dot; e.g. min 0, max 20, step 5 and dot 1 give
                        // 0/10 through 20/10, shown as 0.0, 0.5, 1.0, 1.5 and 2.0 with exactly dot
                        // decimals. These rows get no ValueIndex, so their values come from
                        // divider and offset.
                        float fDot = 1;
                        for (int i = 0; i < dot; i++)
                            fDot *= 10;
                        for (int i = min; i <= max; i = i + step) {
                            BigDecimal bigVal = new BigDecimal(i / fDot);
                            nameModelList.add(bigVal.setScale(dot, BigDecimal.ROUND_HALF_UP).toString());
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    // Stops on this element's own end tag without calling next, so the reader is
                    // left on that tag.
                    if (stdAttr.xmlReader.getName().equals(XML_NAME))
                        break;
                }

                stdAttr.xmlReader.next();
            }
        } catch (Exception e) {
            Log.e(XML_NAME, "XML line: " + std.xmlReader.getLineNumber(), e);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles the popup; on opening, the variable's change listeners are
                // run so the listener registered at the end of the constructor can scroll to and
                // mark the current value's row.
                if (popUp.isShowing()) {
                    popUp.dismiss();
                } else {
                    popUp.showAtLocation(ButtonParam.this, Gravity.CENTER, 0, 0);
                    if (stdAttr.var != null)
                        stdAttr.var.runChangeListeners(-1);
                }
            }
        });

        if (stdAttr.name != null)
            header.setText(stdAttr.name);

        // 4 dp converted to pixels, used as each row's left and right padding.
        int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                ctx.getResources().getDisplayMetrics());
        for (int i = 0; i < nameModelList.size(); i++) {
            TextView label = new TextView(ctx);
            label.setText(nameModelList.get(i));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            label.setTextColor(stdAttr.parseColor("colorOnSecondary"));
            label.setPadding(px4, 0, px4, 0);
            modelLayout.addView(label, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        // Highlight the item closest to the current scroll position
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                                                 @Override
                                                 public void onScrollChange(View v, int scrollX, int scrollY,
                                                                            int oldScrollX, int oldScrollY) {
                                                     // The first row's height is used for every row;
                                                     // adding half a row rounds to the nearest row, e.g.
                                                     // height 60 and scrollY 95 give (95 + 30) / 60 = 2.
                                                     int h = modelLayout.getChildAt(0).getHeight();
                                                     int height = scrollY + h / 2;
                                                     setMarkIndex(height / h);
                                                 }
                                             }
        );

        popupView.findViewById(R.id.paramPopupOkButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stdAttr.var != null) {
                    // Value derived from the position, replaced when the marked row has an
                    // explicit value; e.g. divider 10, offset 2 and markIndex 5 give (5 - 2) * 10
                    // = 30.
                    int write = (markIndex - offset) * divider;
                    for (int i = 0; i < valueIndexList.size(); i++) {
                        ValueIndex vi = valueIndexList.get(i);
                        if (vi.index == markIndex) {
                            write = vi.value;
                            break;
                        }
                    }
                    stdAttr.var.setInt(write, true);
                    stdAttr.var.write();
                }
                popUp.dismiss();
            }
        });

        popupView.findViewById(R.id.paramPopupCancelButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel writes nothing; running the listeners again lets the variable's listener
                // put the mark and the button text back to the current value.
                if (stdAttr.var != null)
                    stdAttr.var.runChangeListeners(-1);
                popUp.dismiss();
            }

        });

        if (stdAttr.var != null) {
            stdAttr.var.addChangeListener(new VmListenerChange() {
                @Override
                public void changeListener(VmVariable var) {
                    // Inverse of the OK mapping, using integer division: with divider 10 and
                    // offset 2, a value of 30 or 39 gives row 5. An explicit item value equal to
                    // read takes precedence.
                    int read = var.getInt();
                    int index = read / divider + offset;
                    for (int i = 0; i < valueIndexList.size(); i++) {
                        ValueIndex vi = valueIndexList.get(i);
                        if (vi.value == read) {
                            index = vi.index;
                            break;
                        }
                    }
                    // The scroll target is the top edge of the row, clamped at 0 for a negative
                    // index.
                    int i = index * modelLayout.getChildAt(0).getHeight();
                    if (i < 0) i = 0;
                    Log.d("var listener", "scrollView rolling");
                    scrollView.smoothScrollTo(0, i);
                    setMarkIndex(index);
                    // The button shows the row's text only when the index names an existing row;
                    // otherwise its text is cleared.
                    if ((index >= 0) && (index < modelLayout.getChildCount()))
                        setText(((TextView) modelLayout.getChildAt(index)).getText());
                    else
                        setText("");
                }
            }, true);
        }
    }

    /**
     * Moves the highlight by restoring the old row's colours and then colouring the new row if it
     * exists; otherwise no row stays marked (-1). Passing the current index does nothing.
     */
    private void setMarkIndex(int index) {
        if (markIndex != index) {
            if (markIndex >= 0) {
                TextView label = (TextView) (modelLayout.getChildAt(markIndex));
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setTextColor(stdAttr.parseColor("colorOnSecondary"));
            }

            if (index >= 0) {
                if (index < modelLayout.getChildCount()) {
                    TextView label = (TextView) (modelLayout.getChildAt(index));
                    label.setBackgroundColor(stdAttr.parseColor("colorSecondaryVariant"));
                    label.setTextColor(stdAttr.parseColor("colorOnSecondaryVariant"));

                    markIndex = index;
                } else
                    markIndex = -1;
            } else markIndex = -1;
        }
    }
}
