/*
 * Abstract unit of work whose subclasses supply the body of execute.
 */
package merchant.callback2;

public abstract class Action {
	public abstract void execute();
}
