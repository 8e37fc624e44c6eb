/*
 * Reads a memory element, registers a memory block at its address and fills it with the variables
 * declared by nested var elements, each of which can be split into named bits by varBit children.
 * The memory and each variable can have a trigger: a change of another named variable or bit,
 * optionally filtered by bit edge and delayed, makes it read itself again. When the memory end tag
 * is reached, the block is handed to the ReadManager for reading on connect and, if a period is
 * set, for periodic reads. The XML reader is shared with the caller and is left on the end tag of
 * the element just parsed.
 */
package eg.xml.cmp;

import android.util.Log;

import eg.common.Base64;
import eg.protocol.ReadManager;
import eg.protocol.VmListenerChange;
import eg.protocol.VmListenerChangeBit;
import eg.protocol.VmMemory;
import eg.protocol.VmVariable;
import eg.protocol.VmVariableBit;
import eg.xml.AttributeXmlStandard;

import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

public class DefineMemory {
    private VmMemory mem;
    /**
     * Edge modes for a bit trigger: both fires on any change, rise only when the bit is now set,
     * and fall only when it is now clear.
     */
    private static final int bitEdgeBoth = 0;
    private static final int bitEdgeRise = 1;
    private static final int bitEdgeFall = 2;

    public DefineMemory(AttributeXmlStandard std, ReadManager rm) {
        mem = null;

        // -1 means there is no address attribute; then no memory is created and nested tags are
        // not walked here.
        int addr = -1;
        boolean immediately = false, bigEndian = false;
        int period = 0;
        int priority = 0;
        String triggerVar = null;
        int triggerDel = 0;
        int triggerBitEdge = bitEdgeBoth;

        // The ifs are independent, so each attribute is tested against every name. An unrecognised
        // triggerBitEdge value keeps the mode already set, which is both by default.
        for (int i = 0; i < std.xmlReader.getAttributeCount(); i++) {
            String attrName = std.xmlReader.getAttributeName(i);
            String attrValue = std.xmlReader.getAttributeValue(i);
            if (attrName.equals("address"))
                addr = Integer.decode(attrValue);
            if (attrName.equals("period"))
                period = Integer.decode(attrValue);
            if (attrName.equals("priority"))
                priority = Integer.decode(attrValue);
            if (attrName.equals("immediately") && attrValue.equalsIgnoreCase("true"))
                immediately = true;
            if (attrName.equals("bigEndian") && attrValue.equalsIgnoreCase("true"))
                bigEndian = true;
            if (attrName.equals("triggerVar"))
                triggerVar = attrValue;
            if (attrName.equals("triggerDelay"))
                triggerDel = Integer.decode(attrValue);
            if (attrName.equals("triggerBitEdge")) {
                if (attrValue.equalsIgnoreCase("both"))
                    triggerBitEdge = bitEdgeBoth;
                if (attrValue.equalsIgnoreCase("rise"))
                    triggerBitEdge = bitEdgeRise;
                if (attrValue.equalsIgnoreCase("fall"))
                    triggerBitEdge = bitEdgeFall;
            }
        }

        if (addr != -1) {
            mem = std.egp.addMemory(addr, 0, bigEndian);
            mem.name = std.name;
        }

        if (mem != null) {
            // The memory's trigger re-reads the whole block.
            setTrigger(std, triggerVar, triggerDel, triggerBitEdge, new Runnable() {
                @Override
                public void run() {
                    mem.read();
                }
            });

            try {
                // The first pass sees the memory start tag itself, which is not var. Each var
                // child is parsed by DefineVariable, which stops on its own end tag, so the next()
                // below moves past that tag.
                for (; ; ) {
                    int ev = std.xmlReader.getEventType();

                    if (ev == XmlPullParser.END_DOCUMENT)
                        break;

                    if (ev == XmlPullParser.START_TAG) {
                        String xmlName = std.xmlReader.getName();
                        AttributeXmlStandard a = new AttributeXmlStandard(std);

                        if (xmlName.equals("var")) {
                            new DefineVariable(a).getVar();
                        }
                    } else if (ev == XmlPullParser.END_TAG) {
                        if (std.xmlReader.getName().equals(getXmlName())) {
                            // Registration happens only after the whole element and all its
                            // variables have been parsed; a parse error or the end of the document
                            // before the end tag skips it. A period of 0 or less means no periodic
                            // reads.
                            rm.addConnectRead(mem);
                            if (period > 0)
                                rm.addPeriodRead(period, mem, priority, immediately, null);
                            break;
                        }
                    }

                    std.xmlReader.next();
                }
            } catch (Exception e) {
                Log.e("DefineMemory", "XML line: " + std.xmlReader.getLineNumber());
                e.printStackTrace();
            }
        }
    }

    public VmMemory getMem() {
        // null when the element had no address
        if (mem != null)
            Log.d("getMem", String.format("addr:0x%08X", mem.getAddress()) +
                    " name:" + mem.name + " size:" + mem.getSize());
        return mem;
    }

    /**
     * Parses one var element on the shared reader and adds a variable of the given size to the
     * enclosing memory.
     */
    private class DefineVariable {
        private VmVariable var = null;

        public DefineVariable(AttributeXmlStandard std) {
            int size = -1;
            String defaultVal = null;
            boolean unsigned = false;
            int triggerDel = 0;
            String triggerVar = null;
            int triggerBitEdge = bitEdgeBoth;

            for (int i = 0; i < std.xmlReader.getAttributeCount(); i++) {
                String attrName = std.xmlReader.getAttributeName(i);
                String attrValue = std.xmlReader.getAttributeValue(i);
                if (attrName.equals("size"))
                    size = Integer.decode(attrValue);
                if (attrName.equals("default"))
                    defaultVal = attrValue;
                if (attrName.equals("unsigned") && attrValue.equalsIgnoreCase("true"))
                    unsigned = true;
                if (attrName.equals("triggerVar"))
                    triggerVar = attrValue;
                if (attrName.equals("triggerDelay"))
                    triggerDel = Integer.decode(attrValue);
                if (attrName.equals("triggerBitEdge")) {
                    if (attrValue.equalsIgnoreCase("both"))
                        triggerBitEdge = bitEdgeBoth;
                    if (attrValue.equalsIgnoreCase("rise"))
                        triggerBitEdge = bitEdgeRise;
                    if (attrValue.equalsIgnoreCase("fall"))
                        triggerBitEdge = bitEdgeFall;
                }
            }

            // Without a size, no variable is made, its trigger is ignored and its varBit children
            // are not walked here.
            if (size != -1) {
                var = mem.addVariable(size, std.name, unsigned);
                if (defaultVal != null) {
                    try {
                        // The default text is decoded with Base64.parseHexBinary; if decoding or
                        // setData throws, the error is logged and the variable keeps no default.
                        var.setData(Base64.parseHexBinary(defaultVal), true);
                    } catch (Exception e) {
                        Log.e("DefineMemory", "XML line: " + std.xmlReader.getLineNumber());
                        e.printStackTrace();
                    }
                }
            }

            if (var != null) {
                // This trigger re-reads only this variable, not the whole memory.
                setTrigger(std, triggerVar, triggerDel, triggerBitEdge, new Runnable() {
                    @Override
                    public void run() {
                        var.read();
                    }
                });

                try {
                    for (; ; ) {
                        int ev = std.xmlReader.getEventType();

                        if (ev == XmlPullParser.END_DOCUMENT)
                            break;

                        if (ev == XmlPullParser.START_TAG) {
                            String xmlName = std.xmlReader.getName();
                            AttributeXmlStandard a = new AttributeXmlStandard(std);

                            if (xmlName.equals("varBit")) {
                                // Each varBit adds one bit under its element's name, in document
                                // order.
                                var.addVarBit(a.name);
                            }
                        } else if (ev == XmlPullParser.END_TAG) {
                            // Stops on the var end tag without advancing, so the memory loop's
                            // next() moves past it.
                            if (std.xmlReader.getName().equals("var")) {
                                break;
                            }
                        }

                        std.xmlReader.next();
                    }
                } catch (Exception e) {
                    Log.e("DefineMemory", "XML line: " + std.xmlReader.getLineNumber());
                    e.printStackTrace();
                }
            }
        }

        VmVariable getVar() {
            return var;
        }
    }

    /**
     * Looks the trigger name up as a bit first and only then as a variable, so a name that matches
     * both gets a bit trigger. An unknown name, or no triggerVar, sets no trigger.
     */
    private void setTrigger(AttributeXmlStandard std, String triggerVar, int triggerDel, int triggerBitEdge, Runnable action) {
        if (triggerVar != null) {
            VmVariableBit varBit = std.findVarBit(triggerVar);
            VmVariable var;
            if (varBit != null) {
                varBit.addChangeListener(new VmListenerChangeBit() {
                    @Override
                    public void changeBitListener(VmVariable var, int index) {
                        boolean doAction = false;
                        // The edge test reads the bit's state after the change: rise fires when it
                        // is now 1, and fall fires when it is now 0.
                        if (triggerBitEdge == bitEdgeBoth)
                            doAction = true;
                        if ((triggerBitEdge == bitEdgeRise) && var.getBit(index))
                            doAction = true;
                        if ((triggerBitEdge == bitEdgeFall) && !var.getBit(index))
                            doAction = true;

                        if (doAction)
                            runAction(action, triggerDel);
                    }
                });
            } else {
                var = std.findVar(triggerVar);
                if (var != null) {
                    var.addChangeListener(new VmListenerChange() {
                        @Override
                        public void changeListener(VmVariable var) {
                            // A trigger on a whole variable fires on every change; triggerBitEdge
                            // has no effect here.
                            runAction(action, triggerDel);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs the action of a trigger at once, or after triggerDel ms on a one-shot Timer that ends
     * its thread once the action has run.
     */
    private static void runAction(Runnable action, int triggerDel) {
        // A zero delay runs the action on the thread that reported the change, and any other delay
        // starts a new Timer thread for each firing. A negative delay makes Timer.schedule throw
        // IllegalArgumentException.
        if (triggerDel == 0)
            action.run();
        else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    action.run();
                    timer.cancel();
                }
            }, triggerDel);
        }
    }

    /**
     * Tag name used by Header to spot memory children and by the constructor to find its own end
     * tag.
     */
    public static String getXmlName() {
        return "memory";
    }
}
