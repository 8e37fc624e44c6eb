/*
 * Builds one page of the interface from an XML stream and shows it as a fragment.
 * setFromXmlAttribute must run first. It creates the root layout named by the body tag's layout
 * attribute, then moves the parser forward, turning each known start tag into a widget. Each
 * widget joins the innermost open container, until the matching body end tag. layoutLinear and
 * layoutGrid containers are kept on a stack and closed by their end tags, and onCreateView later
 * returns that prebuilt root and sets the activity title and Up arrow.
 */
package eg.xml.cmp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eg.protocol.ReadManager;
import eg.xml.AttributeXmlInterface;
import eg.xml.AttributeXmlStandard;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedList;

// classe rappresentato la pagina del programma.
public class Body extends Fragment implements AttributeXmlInterface {
    public static final String XML_NAME = "body";

    /**
     * Open containers, innermost first: push and getFirst both work on the head of the list, so
     * getFirst gives the container new widgets join, with the root layout at the bottom.
     */
    private final LinkedList<ViewGroup> viewGroupStack = new LinkedList<>();
    private Context context;
    private ReadManager readManager=null;
    private FragmentManager fragmentManager;
    private int frameId;

    private ViewGroup bodyLayout;
    private String title;

    /**
     * No-argument constructor for fragment recreation; an instance made this way has null context,
     * read manager and fragment manager.
     */
    public Body() {
    }

    public Body(Context context,ReadManager readManager,FragmentManager fragmentManager ,int frameId) {
        this.context=context;
        this.readManager=readManager;
        this.fragmentManager=fragmentManager;
        this.frameId=frameId;
    }

    /**
     * Returns the layout built earlier by setFromXmlAttribute instead of inflating one, so without
     * that call the view is null. The Up arrow is enabled only when the back stack has an entry,
     * as after a ButtonCmd opened this page with addToBackStack.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        AppCompatActivity ac=(AppCompatActivity)getActivity();
        if (ac!=null) {
            if (fragmentManager!=null && fragmentManager.getBackStackEntryCount()>0) {
                ActionBar actionBar=ac.getSupportActionBar();
                if (actionBar!=null)
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
            if (title!=null)
                ac.setTitle(title);
        }
        return bodyLayout;
    }


    @Override
    public void setFromXmlAttribute(AttributeXmlStandard stdAttr) {
        // 0 selects a ScrollView, 1 a vertical LinearLayout and 2 a GridLayout; no layout
        // attribute, or an unknown value, keeps the scroll layout.
        int layoutType=0;
        for (int n=0; n<stdAttr.xmlReader.getAttributeCount(); n++) {
            String attrName=stdAttr.xmlReader.getAttributeName(n);
            String attrVal=stdAttr.xmlReader.getAttributeValue(n);
            if (attrName.equals("layout")) {
                if (attrVal.equalsIgnoreCase("scroll"))
                    layoutType=0;
                else if (attrVal.equalsIgnoreCase("linear"))
                    layoutType=1;
                else if (attrVal.equalsIgnoreCase("grid"))
                    layoutType=2;
            }
        }
        // A ScrollView takes a single direct child, so with the scroll layout the content should
        // sit inside one layoutLinear or layoutGrid; a second child throws and ends the parse
        // through the catch below.
        if (layoutType==0)
            bodyLayout=new ScrollView(context);
        else if (layoutType==1) {
            bodyLayout=new LinearLayout(context);
            LinearLayout lin=(LinearLayout) bodyLayout;
            lin.setOrientation(LinearLayout.VERTICAL);
        }
        else if (layoutType==2)
            bodyLayout=new GridLayout(context);
        bodyLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        viewGroupStack.push(bodyLayout);

        title=stdAttr.name;
        try {
            // The loop starts on the body start tag itself, which matches no branch. A ButtonCmd
            // reads its own nested tags and stops on its closing tag, so the next() at the bottom
            // moves past it.
            while(stdAttr.xmlReader.getEventType()!=XmlPullParser.END_DOCUMENT) {
                int event = stdAttr.xmlReader.getEventType();
                if (event == XmlPullParser.START_TAG) {
                    String tagName=stdAttr.xmlReader.getName();
                    AttributeXmlStandard stdAttrNew=new AttributeXmlStandard(stdAttr);

                    if (tagName.equals("layoutLinear")) {
                        LayoutLinear layoutLinear=new LayoutLinear(context, stdAttrNew);
                        // A container is attached to the current parent, then pushed, so the
                        // widgets that follow until its end tag go inside it.
                        layoutLinear.addToView(viewGroupStack.getFirst());
                        viewGroupStack.push(layoutLinear);
                    } else if (tagName.equals("layoutGrid")) {
                        LayoutGrid layoutGrid=new LayoutGrid(context, stdAttrNew);
                        layoutGrid.addToView(viewGroupStack.getFirst());
                        viewGroupStack.push(layoutGrid);
                    } else if (tagName.equals("label")) {
                        Label label=new Label(context, stdAttrNew);
                        label.addToView(viewGroupStack.getFirst());
                    } else if (tagName.equals("labelNumber")) {
                        LabelNumber label=new LabelNumber(context, stdAttrNew);
                        label.addToView(viewGroupStack.getFirst());
                    } else if (tagName.equals(ButtonCmd.XML_NAME)) {
                        ButtonCmd button=new ButtonCmd(context, stdAttrNew, readManager, fragmentManager, frameId);
                        button.addToView(viewGroupStack.getFirst());
                    } else if (tagName.equals("buttonParam")) {
                        ButtonParam button=new ButtonParam(context, stdAttrNew);
                        button.addToView(viewGroupStack.getFirst());
                    } else if (tagName.equals("switchRGB")) {
                        SwitchRGB switchRGB=new SwitchRGB(context, stdAttrNew);
                        switchRGB.addToView(viewGroupStack.getFirst());
                    } else if (tagName.equals("labelList")) {
                        LabelList labelList=new LabelList(context, stdAttrNew);
                        labelList.addToView(viewGroupStack.getFirst());
                    }

                } else if (event == XmlPullParser.END_TAG) {
                    String tagName = stdAttr.xmlReader.getName();
                    // Stops on the closing body tag without calling next(); a ButtonCmd that
                    // parsed this nested page advances past it itself.
                    if (tagName.equals(XML_NAME))
                        break;
                    if (tagName.equals("layoutLinear") || tagName.equals("layoutGrid")) {
                        // Le viste che posso avere un padre, vengono rimosse per avere la fine
                        // del layout.
                        viewGroupStack.pop();
                    }
                }
                stdAttr.xmlReader.next();
            }
        } catch (Exception e) {
            // An error stops the walk, but widgets already added stay, so the page shows what was
            // built up to the failing line.
            System.err.printf("XML line: %d\n", stdAttr.xmlReader.getLineNumber());
            e.printStackTrace();
        }
    }
}
