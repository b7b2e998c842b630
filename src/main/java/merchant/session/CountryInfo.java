/*
 * Country record holding a phone prefix, a name and a two-letter code. Only the two-letter code
 * can be changed after construction.
 */
package merchant.session;

import java.io.Serializable;

public class CountryInfo implements Serializable {
    private static final long serialVersionUID = 5130397631007694177L;
    private String countryPhonePrefixCode;
    private String countryName;
    private String countryTwoLetterCode;

    public CountryInfo(String prefixCode, String name, String twoLetterCode) {
        this.countryPhonePrefixCode = prefixCode;
        this.countryName = name;
        this.countryTwoLetterCode = twoLetterCode;
    }

    public String getCountryPhonePrefixCode() {
        return countryPhonePrefixCode;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Returns the name alone, so printing or concatenating the object shows neither the prefix nor
     * the code.
     */
    @Override
    public String toString() {
        return this.countryName;
    }

    public String getCountryTwoLetterCode() {
        return countryTwoLetterCode;
    }

    public void setCountryTwoLetterCode(String countryTwoLetterCode) {
        this.countryTwoLetterCode = countryTwoLetterCode;
    }
}
