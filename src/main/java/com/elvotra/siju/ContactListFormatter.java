package com.elvotra.siju;

import com.elvotra.siju.Post.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the text/plain bodies of the requests PostMailSender mails to the post service. Each body
 * is one line in the app's line convention, "[id] -->--{json}--", the same shape the service's
 * replies are parsed in; the JSON keys are the ones the replies use for posts and subscriptions.
 */
public class ContactListFormatter {

    private static String line(String id, JSONObject json) {
        return "[" + id + "]" + " -->--" + json.toString() + "--" + "\n";
    }

    /**
     * A new post, keyed by its unique code. The three images and the cover are Base64 text; the
     * two flags travel as 1 or 0, as the post JSON holds them.
     */
    public static String buildNewPostText(String uniqueCode, int categoryId, int subCategoryId, float price,
                                          int currencyId, String ownerEmail, String title, String cover,
                                          String img1, String img2, String img3, boolean transport,
                                          int province, boolean isNew, String description) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("codUnique", uniqueCode);
        json.put("cat", categoryId);
        json.put("sub", subCategoryId);
        json.put("price", (double) price);
        json.put("curr", currencyId);
        json.put("mail", ownerEmail);
        json.put("title", title);
        json.put("cover", cover);
        json.put("img1", img1);
        json.put("img2", img2);
        json.put("img3", img3);
        json.put("transport", transport ? 1 : 0);
        json.put("provincia", province);
        json.put("isNew", isNew ? 1 : 0);
        json.put("description", description);
        return line(uniqueCode, json);
    }

    /**
     * A report on another user's post, keyed by the post's server id.
     */
    public static String buildReportText(String serverPostId, String reportDescription) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", serverPostId);
        json.put("reportDescription", reportDescription);
        return line(serverPostId, json);
    }

    /**
     * The cancellation of an own post, keyed by the post's server id.
     */
    public static String buildCancelPostText(String serverPostId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", serverPostId);
        return line(serverPostId, json);
    }

    /**
     * A new subscription, keyed by its unique code, with the user's province.
     */
    public static String buildSubscriptionText(Subscription subscription, int province) throws JSONException {
        return line(subscription.uniqueCode, subscriptionJson(subscription, province));
    }

    /**
     * The cancellation of a subscription. It goes under the same subject as a new one, so the body
     * says it is a cancellation.
     */
    public static String buildCancelSubscriptionText(Subscription subscription, int province) throws JSONException {
        JSONObject json = subscriptionJson(subscription, province);
        json.put("cancel", true);
        return line(subscription.uniqueCode, json);
    }

    private static JSONObject subscriptionJson(Subscription subscription, int province) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("unique", subscription.uniqueCode);
        json.put("cat", subscription.category);
        json.put("sub", subscription.subCategory);
        json.put("people", subscription.ownerEmail);
        json.put("textSuscription", subscription.text);
        json.put("type", subscription.type);
        json.put("provincia", province);
        return json;
    }
}
