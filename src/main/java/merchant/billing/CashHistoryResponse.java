/*
 * Holds a cash history reply: an id, an array of cash records, an update time and a status code.
 * isSuccess accepts "success" in any letter case, so "SUCCESS" passes and a null code fails;
 * getErrorMsg reads error_message.
 */
package merchant.billing;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class CashHistoryResponse implements Serializable, ApiResponse {
    private String code;
    private String cash_id;
    private CashRecord[] cash_history;
    private String cash_updateTime;
    private String error_message;

    @Override
    public boolean isSuccess() {
        if(code == null){
            return false;
        }
        return code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg(){
        return error_message;
    }

    public String getCash_id() {
        return cash_id;
    }

    public void setCash_id(String cash_id) {
        this.cash_id = cash_id;
    }

    /**
     * Returns the stored array itself, so changes made through it show in this response.
     */
    public CashRecord[] getCash_history() {
        return cash_history;
    }

    public void setCash_history(CashRecord[] cash_history) {
        this.cash_history = cash_history;
    }

    public String getCash_updateTime() {
        return cash_updateTime;
    }

    public void setCash_updateTime(String cash_updateTime) {
        this.cash_updateTime = cash_updateTime;
    }
}
