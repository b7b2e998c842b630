/*
 * Plain serializable record of a user's phone, password, city, country, nickname and avatar, kept
 * both as a URL and as a serializable bitmap.
 */
package merchant.session;

import com.wn.wnbase.util.SerializableBitmap;

import java.io.Serializable;

public class UserProfile implements Serializable {

    public String phoneNumber;
    public String userPassword;
    public String userCity;
    public String country;
    public String countryCode;
    public String nickName;
    public String userAvatarURL;
    public SerializableBitmap userAvatarImage;

}
