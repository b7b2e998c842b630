/*
 * Bare response with only a code and an error message. Success needs a non-null code equal to
 * "success" ignoring case.
 */
package merchant.response;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/**
 * 检测反回结果
 */

public class SimpleResponse implements Serializable, ApiResponse {
  public String code;
  public String error_message;

  @Override
  public boolean isSuccess() {
    return code != null && code.equalsIgnoreCase("success");
  }

  @Override
  public String getErrorMsg() {
    return error_message;
  }
}
