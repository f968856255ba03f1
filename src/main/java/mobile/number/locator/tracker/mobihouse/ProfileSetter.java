package mobile.number.locator.tracker.mobihouse;

/**
 * Callbacks from OfferManager and FullAd, each keyed by page.
 */
public interface ProfileSetter {
    void setFirstName(String name);

    void setLastName(String name);

    void setEmail(String email);

    void setPhone(String phone);

    void setAddress(String address);

    void setCity(String city);

    void setCountry(String country);
}
