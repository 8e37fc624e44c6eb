/*
 * Single-method callback that Timer calls, here always with a null event.
 */
package eg.common;

public interface ActionListener
{
    public abstract void actionPerformed(ActionEvent e);
}
