package mobile.number.locator.tracker.mobihouse;

/**
 * Callbacks from OfferManager2, each keyed by page.
 */
public interface FieldSetter {
    void setName(String name);

    void setNickname(String nickname);

    void setGender(String gender);

    void setBirthday(String birthDay);

    void setWebsite(String website);

    void setNote(String note);
}
