package mobile.number.locator.tracker.mobihouse;

/**
 * Callbacks from OfferManager and FullAd, each keyed by page.
 */
public interface ProfileSetter {
    /** An offer for the page passed its postback check and may be shown. */
    void onOfferAvailable(String page);

    /** The fetch or show ended without an offer. */
    void onNoOffer(String page);

    /** FullAd was started for the offer. */
    void onOfferShown(String page);

    /** FullAd's download button was tapped. */
    void onOfferClicked(String page);

    /** FullAd closed. */
    void onOfferClosed(String page);

    /** Nothing to show for the page: ad tracking limited, an unsupported version, or not 1 or 2 rows. */
    void onPageEmpty(String page);

    /** The page's offer already has a postback. */
    void onOfferTaken(String page);
}
