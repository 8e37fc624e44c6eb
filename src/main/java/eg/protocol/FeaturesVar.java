package eg.protocol;

import android.view.View;

import eg.common.ActionEvent;
import eg.common.ActionListener;

import java.util.ArrayList;

/**
 * obsługuje komponenty które sa widoczne na podstawie wartosci zmiennych.
 */
public class FeaturesVar {

    private ArrayList<ComponentFeature> componentList = new ArrayList<ComponentFeature>();
    private ArrayList<ActionListener> listenerList = new ArrayList<ActionListener>();
    private VmVariable[] varList;

    public FeaturesVar(){};

    /**
     * Konstruktor obiektu FeaturesVar
     * @param varList lista zmiennych, od ktorych zalezy widocznosc komponentow
     */
    public FeaturesVar(VmVariable[] varList)
    {
        setVarList(varList);
    }
    public void setVarList(VmVariable[] varList){
        this.varList =varList;
        // Listener numbers are 1-based: the first variable gets nr 1, matching the nr passed to
        // addCmp. Calling this again adds more listeners. Listeners on the previous variables stay
        // registered.
        for(int iter  = 0;iter<varList.length;iter++)
            varList[iter].addChangeListener(new VarListener(iter+1));
    }

    private class ComponentFeature {
        public View cmp;                                    /** komponent, kturym bedzie zarzadzane */
        public int nr;                                      /** numer kolejny zmiennej z varList (od 1) - okresla na która cechę reaguje komponent */
        public int bit;                                     /** bit zmiennej od ktorego uzalezniona jest widoczność */
        public boolean mode;                                /** tryb widoczności komponentu: jesli true to bit ma być ustawiony aby był widoczny, a jesli false to bit musi być wyzerowany aby uzyskać widoczność */
        ComponentFeature(View cmp, int nr, int bit, boolean mode)
        {
            this.cmp = cmp;
            this.nr = nr;
            this.bit=bit;
            this.mode = mode;
        }
    }

    /**
     * addCmp <br>
     * <p>
     *     Dodanie podanego komponentu do listy komponentów, których widocznoscia zarzadza obiekt <br>
     * </p>
     *
     * Przykładowe użycie:
     *
     * <pre>
     * <code>
     *     addCmp(btnSave,0x0001,0,true);
     * </code>
     * </pre>
     * @param cmp obiekt View
     * @param nr numer kolejny zmiennej z varList (od 1)
     * @param bit bit zmiennej od ktorego uzalezniona jest widoczność
     * @param mode tryb widoczności komponentu: jesli true to bit ma być ustawiony aby był widoczny, a jesli false to bit musi być wyzerowany aby uzyskać widoczność
     */
    public void addCmp(View cmp, int nr, int bit, boolean mode)
    {

        // A null view is ignored. The nr is not checked against varList, so an nr with no matching
        // variable is never updated.
        if(cmp!=null)
            componentList.add(new ComponentFeature(cmp, nr, bit, mode));
    };

    /**
     * addListener
     * <p>
     * dodajnie listener
     * </p>
     * @see eg.common.ActionListener
     */
    public void addListener(ActionListener listener){
        if(listener!=null)
        {
            listenerList.add(listener);
        }
    }


    private class VarListener implements VmListenerChange{
        private int nr;
        VarListener(int nr){this.nr = nr;}
        @Override
        public void changeListener(VmVariable vr) {
            // Only components tied to this variable are updated. With mode true the view shows
            // when the bit is set; with mode false it shows when the bit is clear. INVISIBLE keeps
            // the view's layout space.
            for(int iter = 0;iter<componentList.size();iter++){
                if(componentList.get(iter).nr == nr){
                    if(componentList.get(iter).mode){
                        if(vr.getBit((componentList.get(iter).bit))){
                            componentList.get(iter).cmp.setVisibility(View.VISIBLE);
                        }else{
                            componentList.get(iter).cmp.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        if(vr.getBit((componentList.get(iter).bit))){
                            componentList.get(iter).cmp.setVisibility(View.INVISIBLE);
                        }else{
                            componentList.get(iter).cmp.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Listeners run after the visibility has been updated, once per change of any
            // variable, with a null event.
            for(int iter = 0;iter<listenerList.size();iter++){
                listenerList.get(iter).actionPerformed(null);
            }
        }
    };


    /**
     * reloadVisible <br>
     * <p>
     *     Ponownie wywoluje listenery zmian wszystkich zmiennych.
     * </p>
     */
    public void reloadVisible(){
        // setVarList must have been called first. This re-runs every variable's listeners so
        // visibility matches the current values.
        for(int iter  =0;iter<varList.length;iter++)
            varList[iter].runChangeListeners(0xffff);
    }

    /**
     * setAllVisibleListener <br>
     * <p>
     *     Pokazanie wszystkich komponentów.
     * </p>
     * @return obiekt ActionListener
     * @see eg.common.ActionListener
     */
    public ActionListener setAllVisibleListener(){
        // The returned listener ignores its event and always shows the mode-true components.
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                setAllVisible(true);
            }
        };
    }

    public void setAllVisible(boolean bool)
    {
        if(varList!=null)
            for(int iter = 0;iter<varList.length;iter++)
            {
                // -1 sets every bit, so all mode-true components become visible and all mode-false
                // ones invisible. Passing 0 gives the opposite.
                if(bool) varList[iter].setInt(-1,true);
                else varList[iter].setInt(0,true);
            }
    }
}
