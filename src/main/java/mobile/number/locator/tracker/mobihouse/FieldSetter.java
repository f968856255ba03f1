package mobile.number.locator.tracker.mobihouse;

/**
 * Callbacks from OfferManager2, each keyed by page; the same events as ProfileSetter's.
 */
public interface FieldSetter {
    /** An offer passed its postback check and was parsed; posted to the UI thread. */
    void onOfferAvailable(String page);

    /** The banner is in place, or the offer's button was tapped. */
    void onOfferShown(String page);

    /**
     * Called with the chosen gender string rather than a page.
     */
    void setGender(String gender);

    /**
     * As in ProfileSetter, the fetch or show ended without an offer for the page.
     */
    void onNoOffer(String page);

    void onPageEmpty(String page);

    void onOfferTaken(String page);
}
