package merchant.session;

import java.io.Serializable;

/** A bank of the withdrawal bank list (BankListResponse). */
public class Bank implements Serializable {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
