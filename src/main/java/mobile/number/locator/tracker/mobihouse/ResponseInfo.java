package mobile.number.locator.tracker.mobihouse;

/**
 * One lookup result: the number series, its provider and its circle.
 */
public class ResponseInfo {
    /**
     * All fields start as null.
     */
    String number;
    String provider;
    String circle;
}
