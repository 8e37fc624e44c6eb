/*
 * Builds a button whose click runs a script of commands read from the tags nested inside a
 * buttonCmd element. The constructor walks the parser up to the closing buttonCmd tag and turns
 * each recognised child into a SequenceCmd, kept in document order. A step can set, copy, clear or
 * read a protocol variable, open a nested page, or rerun the read manager's connect tasks. A click
 * runs the first step, and each step starts the next one after its own action, so the list plays
 * as a chain. An optional bit variable switches the label between two texts whenever that bit
 * changes.
 */
package eg.xml.cmp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eg.common.ActionDelayListener;
import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.protocol.ReadManager;
import eg.protocol.VmListenerChangeBit;
import eg.protocol.VmVariable;
import eg.protocol.VmVariableBit;
import eg.xml.AttributeXmlStandard;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import pl.ralrifen.eglerta.R;

public class ButtonCmd extends ButtonAbstract {
    public static final String XML_NAME="buttonCmd";

    /**
     * One step of the script. At most one kind of action runs, picked in this order: readVar set
     * means read it, else var set means put new data into it, else body set means show that page.
     * An optional taskListener runs afterwards whatever the kind. It is an inner class so it can
     * reach the enclosing button's fragment manager, frame id and sequence list.
     */
    private class SequenceCmd {
        private final Body body;
        private final VmVariable readVar;
        private final VmVariable var;
        private final VmVariable valueVar;
        private final boolean write;
        private final int delay;
        private final int dataInt;
        private final byte [] dataByte;
        private final boolean dataClear;
        private final ActionDelayListener runListener;
        private final ActionListener taskListener;

        SequenceCmd(
                int delay,
                Body body,
                VmVariable var,
                VmVariable valueVar,
                VmVariable readVar,
                boolean write,
                int dataInt,
                byte [] dataByte,
                boolean dataClear,
                ActionListener taskListener
        ) {
            this.body=body;
            this.readVar=readVar;
            this.var=var;
            this.valueVar=valueVar;
            this.write=write;
            this.delay=delay;
            this.dataInt=dataInt;
            this.dataByte=dataByte;
            this.dataClear=dataClear;
            this.taskListener=taskListener;
            this.runListener=new ActionDelayListener(
                    delay,
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {

                            if (SequenceCmd.this.readVar!=null) {
                                SequenceCmd.this.readVar.read();
                            } else if (SequenceCmd.this.var!=null) {
                                // For var, the data source is chosen in this order: clear flag,
                                // then another variable's data, then the byte array, then the int
                                // value; the write flag then decides whether var.write() is also
                                // called.
                                if (SequenceCmd.this.dataClear) {
                                    SequenceCmd.this.var.clear(true);
                                } else if (SequenceCmd.this.valueVar!=null) {
                                    SequenceCmd.this.var.setData(SequenceCmd.this.valueVar.getData(), true);
                                } else if (SequenceCmd.this.dataByte!=null) {
                                    SequenceCmd.this.var.setData(SequenceCmd.this.dataByte, true);
                                } else {
                                    SequenceCmd.this.var.setInt(SequenceCmd.this.dataInt, true);
                                }
                                if (SequenceCmd.this.write) {
                                    SequenceCmd.this.var.write();
                                }
                            } else if (SequenceCmd.this.body!=null) {
                                // Replaces whatever fragment sits in frameId with the prebuilt
                                // page and records the change on the back stack, so Back returns
                                // to the current page and the new page shows the Up arrow.
                                FragmentTransaction trn = ButtonCmd.this.fragmentManager.beginTransaction();
                                trn.replace(ButtonCmd.this.frameId, SequenceCmd.this.body, null);
                                trn.setReorderingAllowed(true);
                                trn.addToBackStack(null);
                                trn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                trn.commit();
                            }
                            if (SequenceCmd.this.taskListener!=null) {
                                SequenceCmd.this.taskListener.actionPerformed(null);
                            }
                            // run the next command of the sequence
                            int index = ButtonCmd.this.sequenceList.lastIndexOf(SequenceCmd.this) + 1;
                            // lastIndexOf finds this step by identity, since equals is not
                            // overridden. In a three-step list, step 1 gives index 2 and runs step
                            // 2, while step 2 gives 3 and the chain ends. A step not in the list
                            // gives -1 + 1 = 0, which the index > 0 test rejects. Because the next
                            // run() is called from inside this action, any wait the next step asks
                            // for starts only after this one has acted.
                            if (index >0 && index <ButtonCmd.this.sequenceList.size()) {
                                ButtonCmd.this.sequenceList.get(index).run();
                            }
                        }
                    }
            );
        }

        /**
         * A zero delay uses performNow; any other value, negative included, goes through
         * performLater.
         */
        void run() {
            if (this.delay==0) {
                this.runListener.performNow();
            } else {
                this.runListener.performLater();
            }
        }
    }

    private final ReadManager readManager;
    private final FragmentManager fragmentManager;
    private final int frameId;
    /**
     * Steps in the order their tags appear; index 0 is the one a click starts.
     */
    private final ArrayList<SequenceCmd> sequenceList = new ArrayList<>();
    private String labelTrue=null;
    private String labelFalse=null;
    /**
     * Bit whose value selects labelTrue or labelFalse; stays null when the tag has no nameVarBit
     * attribute.
     */
    private VmVariableBit paramVarBit=null;

    public ButtonCmd(
            Context context,
            AttributeXmlStandard stdAttr,
            ReadManager readManager,
            FragmentManager fragmentManager,
            int frameId
    ) {
        // The button is built with a themed context so the button style resource applies to it.
        // The attributes ButtonAbstract reads come from the buttonCmd start tag, where the parser
        // still is.
        super(
                new ContextThemeWrapper(context, R.style.Theme_EGProtocol_Button),
                stdAttr
        );
        this.readManager=readManager;
        this.fragmentManager=fragmentManager;
        this.frameId=frameId;

        // First pass over the buttonCmd tag's own attributes: the two alternate labels and the bit
        // variable that picks between them.
        for (int n=0; n<this.stdAttr.xmlReader.getAttributeCount(); n++) {
            String attrName= this.stdAttr.xmlReader.getAttributeName(n);
            String attrVal= this.stdAttr.xmlReader.getAttributeValue(n);
            if (attrName.equals("nameTrue")) {
                this.labelTrue=attrVal;
            } else if (attrName.equals("nameFalse")) {
                this.labelFalse=attrVal;
            } else if (attrName.equals("nameVarBit")) {
                this.paramVarBit= this.stdAttr.findVarBit(attrVal);
            }
        }
        if (this.stdAttr.name!=null) {
            setText(this.stdAttr.name);
        } else {
            setText("");
        }
        Body body;

        try {
            // The first iteration sees the buttonCmd start tag itself; its attributes are scanned
            // again below, but no command matches that tag name, so no step is added for it.
            while( this.stdAttr.xmlReader.getEventType()!=XmlPullParser.END_DOCUMENT) {
                int event =this.stdAttr.xmlReader.getEventType();
                if (event ==XmlPullParser.START_TAG) {
                    String tagName=this.stdAttr.xmlReader.getName();
                    AttributeXmlStandard stdAttrNew=new AttributeXmlStandard(this.stdAttr);
                    // Attributes shared by every command tag: var names the target variable, and
                    // write="false" skips the write after setting it. delay is parsed with
                    // Integer.decode, so "0x10" gives 16 and "010" gives 8 (octal). Tags where
                    // findVar returns null add none of the variable commands.
                    boolean write=true;
                    int delay=0;
                    VmVariable var=null;
                    for (int n=0; n<this.stdAttr.xmlReader.getAttributeCount(); n++) {
                        String attrName=this.stdAttr.xmlReader.getAttributeName(n);
                        String attrVal=this.stdAttr.xmlReader.getAttributeValue(n);
                        if (attrName.equals("var"))
                            var=this.stdAttr.findVar(attrVal);
                        if (attrName.equals("write") && attrVal.equalsIgnoreCase("false"))
                            write=false;
                        if (attrName.equals("delay"))
                            delay=Integer.decode(attrVal);
                    }
                    if (var!=null) {
                        if (tagName.equals("cmdInt")) {
                            // A missing value attribute leaves 0; the value is decoded like delay.
                            int data=0;
                            for (int n=0; n<this.stdAttr.xmlReader.getAttributeCount(); n++) {
                                String attrName=this.stdAttr.xmlReader.getAttributeName(n);
                                String attrVal=this.stdAttr.xmlReader.getAttributeValue(n);
                                if (attrName.equals("value"))
                                    data=Integer.decode(attrVal);
                            }
                            this.sequenceList.add(
                                    new SequenceCmd(
                                            delay,
                                            null,
                                            var,
                                            null,
                                            null,
                                            write,
                                            data,
                                            null,
                                            false,
                                            null
                                    )
                            );
                        } else if (tagName.equals("cmdHex")) {
                            String strHex=null;
                            for (int n=0; n<this.stdAttr.xmlReader.getAttributeCount(); n++) {
                                String attrName=this.stdAttr.xmlReader.getAttributeName(n);
                                String attrVal=this.stdAttr.xmlReader.getAttributeValue(n);
                                if (attrName.equals("value"))
                                    strHex=attrVal;
                            }
                            // Two hex digits make one byte: "0A1F" gives {0x0A, 0x1F}, "FF" gives
                            // (byte) -1, and an odd final digit is dropped, so "ABC" gives only
                            // 0xAB. A value shorter than two characters adds no step, and a
                            // non-hex digit throws into the catch below.
                            if (strHex!=null && strHex.length()>1) {
                                byte[] data = new byte[strHex.length()/2];
                                for (int i=0; i<data.length; i++) {
                                    data[i] = (byte)Integer.parseInt(strHex.substring(i*2,i*2+2),16);
                                }
                                this.sequenceList.add(
                                        new SequenceCmd(
                                                delay,
                                                null,
                                                var,
                                                null,
                                                null,
                                                write,
                                                0,
                                                data,
                                                false,
                                                null
                                        )
                                );
                            }
                        } else if (tagName.equals("copyVar")) {
                            VmVariable dataVar=null;
                            for (int n=0; n<this.stdAttr.xmlReader.getAttributeCount(); n++) {
                                String attrName=this.stdAttr.xmlReader.getAttributeName(n);
                                String attrVal=this.stdAttr.xmlReader.getAttributeValue(n);
                                if (attrName.equals("valueVar"))
                                    dataVar=this.stdAttr.findVar(attrVal);
                            }
                            // copyVar adds a step only when findVar returns a variable for
                            // valueVar; the source data is taken when the step runs, not now.
                            if (dataVar!=null) {
                                this.sequenceList.add(
                                        new SequenceCmd(
                                                delay,
                                                null,
                                                var,
                                                dataVar,
                                                null,
                                                write,
                                                0,
                                                null,
                                                false,
                                                null
                                        )
                                );
                            }
                        } else if (tagName.equals("readVar")) {
                            // The target goes in as readVar, so the step calls read() on it and
                            // nothing is written.
                            this.sequenceList.add(
                                    new SequenceCmd(
                                            delay,
                                            null,
                                            null,
                                            null,
                                            var,
                                            false,
                                            0,
                                            null,
                                            false,
                                            null
                                    )
                            );
                        } else if (tagName.equals("clearVar")) {
                            this.sequenceList.add(
                                    new SequenceCmd(
                                            delay,
                                            null,
                                            var,
                                            null,
                                            null,
                                            write,
                                            0,
                                            null,
                                            true,
                                            null
                                    )
                            );
                        }
                    }
                    // The nested page is built now, once, by letting Body consume the parser up to
                    // its closing body tag, and the step holds that single Body instance. Its
                    // delay is always 0, whatever delay attribute the tag carries.
                    if (tagName.equals(Body.XML_NAME)) {
                        body=new Body(context, this.readManager, this.fragmentManager, this.frameId);
                        body.setFromXmlAttribute(stdAttrNew);

                        SequenceCmd command=new SequenceCmd(
                                0,
                                body,
                                null,
                                null,
                                null,
                                false,
                                0,
                                null,
                                false,
                                null
                        );
                        this.sequenceList.add(command);
                    }
                    if (tagName.equals("reConnect")) {
                        // reConnect carries no variable or page, so its step only runs the task
                        // listener, which asks the read manager to run its connect tasks; the
                        // delay attribute still applies.
                        SequenceCmd command=new SequenceCmd(
                                delay,
                                null,
                                null,
                                null,
                                null,
                                false,
                                0,
                                null,
                                false,
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent evt) {
                                        ButtonCmd.this.readManager.runConnectTasks();
                                    }
                                }
                        );
                        this.sequenceList.add(command);
                    }
                } else if (event ==XmlPullParser.END_TAG) {
                    String tagName=this.stdAttr.xmlReader.getName();
                    if (tagName.equals(ButtonCmd.XML_NAME)) {
                        break;
                    }
                }
                this.stdAttr.xmlReader.next();
            }
        } catch (Exception e) {
            // An error stops reading further commands but keeps the steps already added, and the
            // label and click setup below still run.
            System.err.printf("XML line: %d\n", this.stdAttr.xmlReader.getLineNumber());
            e.printStackTrace();
        }
        // On each bit change the label becomes labelTrue or labelFalse when set, so a missing
        // alternate label falls back to the plain name, or to empty text when there is none.
        if (this.paramVarBit!=null) {
            this.paramVarBit.addChangeListener(
                    new VmListenerChangeBit() {
                        @Override
                        public void changeBitListener(VmVariable variable, int bitIndex) {
                            if (variable.getBit(bitIndex)==true) {
                                if (ButtonCmd.this.labelTrue!=null) {
                                    ButtonCmd.this.setText(ButtonCmd.this.labelTrue);
                                } else if (ButtonCmd.this.stdAttr.name!=null) {
                                    ButtonCmd.this.setText(ButtonCmd.this.stdAttr.name);
                                } else {
                                    ButtonCmd.this.setText("");
                                }
                            } else {
                                if (ButtonCmd.this.labelFalse!=null) {
                                    ButtonCmd.this.setText(ButtonCmd.this.labelFalse);
                                } else if (ButtonCmd.this.stdAttr.name!=null) {
                                    ButtonCmd.this.setText(ButtonCmd.this.stdAttr.name);
                                } else {
                                    ButtonCmd.this.setText("");
                                }
                            }
                        }
                    },
                    true
            );
        }

        // A click only starts step 0; the other steps are run by the chain inside each step's
        // action. An empty list makes the button do nothing.
        setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ButtonCmd.this.sequenceList.isEmpty()==false) {
                            ButtonCmd.this.sequenceList.get(0).run();
                        }
                    }
                }
        );
    }

    /**
     * Same order as ButtonAbstract.addToView: attach first, then apply layout parameters and
     * visibility.
     */
    @Override
    public void addToView(ViewGroup viewGroup) {
        viewGroup.addView(this);
        this.stdAttr.setLayoutParameters(this);
        this.stdAttr.setVisibility(this);
    }

}
