package merchant.account;

import java.io.Serializable;

/** A city of the city list (merchant.common.CityLoader, CityListResponse). */
public class City implements Serializable {
    private String name;
    private String code;

    public String getName() {
        return name;
    }
}
