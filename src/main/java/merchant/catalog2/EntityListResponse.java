/*
 * One page of merchant entities from a list call, with a status code, error text and paging info.
 * isSuccess accepts the code "success" in any letter case and is false when the code is null.
 * getEntities returns the stored array itself, so changes made through it show in this response.
 */
package merchant.catalog2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;
import merchant.session.PageInfo;

public class EntityListResponse implements Serializable, ApiResponse {
    private static final long serialVersionUID = 3198778773337408490L;
    private String code;
    private String error_message;
    private PageInfo paging;
    private MerchantEntity2[] entities;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return this.error_message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError_message() {
        return error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public PageInfo getPaging() {
        return paging;
    }

    public void setPaging(PageInfo paging) {
        this.paging = paging;
    }

    public MerchantEntity2[] getEntities() {
        return entities;
    }

    public void setEntities(MerchantEntity2[] entities) {
        this.entities = entities;
    }

}
