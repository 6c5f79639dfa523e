/*
 * Keeps a Gmail label named SIJU, watches it and manages the Gmail filters that route mail
 * matching "Enviado desde SIJU" into it, all through the Gmail REST API over OkHttp. Each method
 * builds its own client with the interceptor from SijuApplication's auth object and enqueues
 * asynchronous requests. Outcomes therefore arrive on OkHttp's callback thread, and only through
 * GmailCallback methods. The labelId field is the shared state: ensureLabel fills it from an
 * existing label or a newly created one, and createFilter reads it, so ensureLabel must have
 * reported onLabelId first. subscribeToLabel chains into excludeFromLabels, and checkFilters calls
 * deleteFilter for each filter it matches.
 */
package com.elvotra.siju.gmail;

import android.util.Log;

import com.elvotra.siju.SijuApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmailLabelManager {

    /**
     * Empty until ensureLabel finds or creates the SIJU label; it is written on OkHttp's callback
     * thread, and createFilter sends whatever value it holds when called.
     */
    String labelId = "";

    /**
     * Lists the account's labels with a GET and reports the id of the one named exactly SIJU; when
     * none exists it POSTs a new SIJU label and reports that id instead. onLabelId therefore fires
     * at most once per call, and onError covers network and JSON failures.
     */
    public void ensureLabel(final GmailCallback callback) throws IOException {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/labels")
                .build();

        // enqueue returns at once, so this method finishes before any callback runs, and callers
        // must wait for onLabelId or onError.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                Log.d("existLabels", "error");
                e.printStackTrace();
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // The body is read as a string once; a non-JSON body, or one without a labels
                    // array, throws JSONException and ends in onError.
                    JSONObject responsef_1 = new JSONObject(response.body().string());
                    Log.d("existLabels", responsef_1.toString());
                    //parse labels.
                    JSONArray filters = responsef_1.getJSONArray("labels");

                    //check if is created otherwise create it.
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject label = filters.getJSONObject(i);
                        String name = label.getString("name");
                        // contentEquals is case-sensitive, so a label named siju is not reused;
                        // the first match stores its id, and the return skips creation.
                        if (name.contentEquals("SIJU")) {
                            labelId = label.getString("id");

                            callback.onLabelId(labelId);
                            return;
                        }
                    }

                    //if not, create it.
                    if (labelId.isEmpty()) {

                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                                .build();

                        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                        // The new label is visible in both the label list and the message list.
                        RequestBody requestBody = RequestBody.create(mediaType, "{\"labelListVisibility\":\"labelShow\",\"messageListVisibility\":\"show\",\"name\":\"SIJU\"}");

                        Request request = new Request.Builder()
                                .url("https://www.googleapis.com/gmail/v1/users/me/labels")
                                .post(requestBody)
                                .build();

                        client.newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                                Log.d("addLabel", "error");
                                callback.onError(e);
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                try {
                                    JSONObject responsef = new JSONObject(response.body().string());
                                    // A reply without an id, such as an error body, makes
                                    // getString throw, which reaches onError instead of onLabelId.
                                    String labelID = responsef.getString("id");
                                    labelId = labelID;
                                    Log.d("label OK", labelID);

                                    callback.onLabelId(labelId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onError(e);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Starts a watch on the given label with labelFilterAction include and, after a JSON reply,
     * runs excludeFromLabels, so onExcluded or onExcludeError reports the end of both requests.
     * labelID is put into the JSON without escaping, so it must be a plain id such as the one from
     * onLabelId.
     */
    public void subscribeToLabel(String labelID, final GmailCallback callback) throws IOException {

        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();


        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/watch")
                .post(RequestBody.create(mediaType, "{\"topicName\":\"projects/PROJECT_ID/topics/TOPIC_NAME\",\"labelFilterAction\":\"include\",\"labelIds\":[\"" + labelID + "\"]}"))
                .build();

        client.newCall(request).enqueue(new Callback() {

            // On a network failure the callback is told through onExcludeError.
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                callback.onExcludeError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The reply is parsed only to log it; any body that parses as JSON leads on to
                    // the exclude request, and a non-JSON body ends in onExcludeError.
                    Log.d("subscribeToLabel", new JSONObject(response.body().string()).toString());

                    excludeFromLabels(callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onExcludeError();
                }

            }
        });
    }

    /**
     * Sends a second watch request that excludes the CHAT, SENT, INBOX, TRASH and DRAFT labels; it
     * can be called directly or as the last step of subscribeToLabel, and its result arrives only
     * as onExcluded or onExcludeError.
     */
    public void excludeFromLabels(final GmailCallback callback) {
        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();

        String bodyText = "{\"topicName\":\"projects/PROJECT_ID/topics/TOPIC_NAME\",\"labelFilterAction\":\"exclude\",\"labelIds\":[\"CHAT\", \"SENT\", \"INBOX\", \"TRASH\", \"DRAFT\"]}";
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/watch")
                .post(RequestBody.create(mediaType, bodyText))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                Log.d("excludeToLabels error", "error");
                e.printStackTrace();
                callback.onExcludeError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    Log.d("excludeToLabels", new JSONObject(response.body().string()).toString());

                    callback.onExcluded();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onExcludeError();
                }

            }
        });
    }

    /**
     * Creates a Gmail filter whose criteria are the query "Enviado desde SIJU" and the given
     * recipient, and whose action adds the label in labelId while removing INBOX and UNREAD, so
     * matching mail skips the inbox and arrives already read. Run ensureLabel first so that
     * labelId holds the SIJU label id.
     */
    public void createFilter(String email, final GmailCallback callback) throws IOException {

        final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();

        // the address is quoted and escaped so it cannot break out of the JSON string
        String bodyText = "{"
                + "\"criteria\": {" + "\"query\": \"Enviado desde SIJU\"," + "\"to\": " + JSONObject.quote(email)
                + "},"
                + "\"action\": {" + "\"addLabelIds\": [\"" + labelId + "\"]," + "\"removeLabelIds\": [\"INBOX\",\"UNREAD\"]" + "}"
                + "}";
        Log.d("filter", bodyText);
        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters")
                .post(RequestBody.create(mediaType, bodyText))

                .build();

        client.newCall(request).enqueue(new Callback() {
            // Failures here and JSON errors below reach the callback through onError; only a
            // response with an "id" triggers onFilterCreated.
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String responseText = response.body().string();
                    Log.d("response", responseText);

                    JSONObject responseObj = new JSONObject(responseText);
                    // getString throws JSONException when the key is absent, so a reply with no id
                    // goes to onError.
                    if (responseObj.getString("id") != null) {
                        Log.d("filter create", responseObj.getString("id"));

                        callback.onFilterCreated();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Lists the account's filters and deletes each one whose criteria mention "Enviado desde
     * SIJU", then reports onFiltersChecked; network or parse failures give onFiltersError.
     */
    public void checkFilters(final GmailCallback callback) throws IOException {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                e.printStackTrace();
                Log.d("response", "existFilterSIJU");

                callback.onFiltersError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    String response_ = response.body().string();

                    // A body containing {} is treated as having no filters, which skips parsing,
                    // since such a body has no filter array for getJSONArray to read.
                    if (response_.contains("{}")) {
                        callback.onFiltersChecked();
                        return;
                    }

                    JSONObject responseObj = new JSONObject(response_);

                    Log.d("response", responseObj.toString());
                    //parse filters.
                    JSONArray filters = responseObj.getJSONArray("filter");

                    //delete every existing SIJU filter.
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filter = filters.getJSONObject(i);

                        JSONObject criteria = filter.getJSONObject("criteria");
                        // The whole criteria object is searched as text, so a filter made by
                        // createFilter matches whatever address it was made for.
                        if (criteria.toString().contains("Enviado desde SIJU")) {
                            // Each deletion is only enqueued here, so onFiltersChecked below can
                            // fire before the deletions finish, and a failed deletion may report
                            // onFiltersError afterwards.
                            deleteFilter(filter.getString("id"), callback);
                        }
                    }

                    callback.onFiltersChecked();
                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.onFiltersError();
                }
            }
        });
    }

    /**
     * Issues a DELETE for one filter, with the id appended to the path; success is only logged, so
     * the callback hears from this method only through onFiltersError.
     */
    public void deleteFilter(String id, final GmailCallback callback) {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .addInterceptor(SijuApplication.getInstance().auth.interceptor())
                .build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/gmail/v1/users/me/settings/filters/" + id)
                .delete()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                Log.d("deleteFilterSIJU error", e.toString());
                callback.onFiltersError();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and logged whether or not the request succeeded.
                String response_ = response.body().string();
                Log.d("deleteFiltersResult", response_);

                // Gmail answers a successful delete with an empty body: the HTTP status tells.
                if (response.isSuccessful()) {
                    Log.d("filter deleted", id);
                } else {
                    callback.onFiltersError();
                }
            }
        });
    }
}
