package mobile.number.locator.tracker.mobihouse;

/**
 * One lookup result: name holds the number, url the provider and token the circle.
 */
public class ResponseInfo {
    String name;
    String url;
    String token;
}
