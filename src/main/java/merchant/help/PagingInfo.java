/*
 * Holds the paging details nested in HelpPagingResponse: count, returned, a max id and a hasNext
 * flag, each filled from its JSON key. It always reports success.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class PagingInfo implements Serializable, Cloneable,ApiResponse {

	@FieldMapping(name = "count")
	public int count;
	@FieldMapping(name = "returned")
	public int returned;
	@FieldMapping(name = "max_id")
	public int maxID;
	@FieldMapping(name = "has_next")
	public boolean hasNext;

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}
}
