package merchant.session;

import java.io.Serializable;

/**
 * Holds the WeChat Pay API key and the Alipay RSA key pair; AppState keeps it in a
 * Serializable field, so it is serialized along with that object.
 */
public class PayKeys implements Serializable {

    /**
     * 微信的APIKey
     */
    private String wx_pay_api_key;

    /**
     * 支付宝的私钥
     */
    private String alipay_rsa_private;

    /**
     * 支付宝的公钥
     */
    private String alipay_rsa_public;

    public String getAlipay_rsa_private() {
        return alipay_rsa_private;
    }

    public void setAlipay_rsa_private(String alipay_rsa_private) {
        this.alipay_rsa_private = alipay_rsa_private;
    }

    public String getAlipay_rsa_public() {
        return alipay_rsa_public;
    }

    public void setAlipay_rsa_public(String alipay_rsa_public) {
        this.alipay_rsa_public = alipay_rsa_public;
    }

    public String getWx_pay_api_key() {
        return wx_pay_api_key;
    }

    public void setWx_pay_api_key(String wx_pay_api_key) {
        this.wx_pay_api_key = wx_pay_api_key;
    }
}
