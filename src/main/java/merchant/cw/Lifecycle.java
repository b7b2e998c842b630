/*
 * Lets a component be started and stopped through two parameterless calls.
 */
package merchant.cw;

public interface Lifecycle
{
    public void start();
    public void stop();
}
