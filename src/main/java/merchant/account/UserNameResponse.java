/*
 * Plain holder for a user-name reply: a status code, an error message and the user name, exposed
 * through getters and setters, with isSuccess and getErrorMsg reading the same fields.
 */
package merchant.account;

import java.io.Serializable;

import merchant.json.JsonParser;

public class UserNameResponse implements Serializable,JsonParser.ApiResponse{

    private static final long serialVersionUID = -299630396395310413L;

    String code;
    String error_message;
    String user_name;

    public void setCode(String code){
        this.code = code;
    }

    public String getCode(){
        return code;
    }

    public void setError_message(String error_message){
        this.error_message = error_message;
    }

    public String getError_message(){
        return error_message;
    }

    public void setUser_name(String user_name){
        this.user_name = user_name;
    }

    public String getUser_name(){
        return user_name;
    }

    @Override
    public boolean isSuccess() {
        // Returns false while code is unset; "success" matches in any letter case.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
