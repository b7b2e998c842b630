/*
 * Holds either a load's value or its error; each constructor sets one and leaves the other null.
 */
package merchant.task;

public class LoadResult<Result> {
	public final Result value;
	public final LoadError error;

	public LoadResult(Result value) {
		this.value = value;
		this.error = null;
	}

	public LoadResult(LoadError error) {
		this.value = null;
		this.error = error;
	}

}
