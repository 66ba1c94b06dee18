/*
 * Looks up the accounts a user holds, filtered by app, with a GET to the same accounts path that
 * CreateAccountIdRequest posts to. The app id travels as a query parameter, and the token goes to
 * the base class through getAccessToken. The reply is a list of pairs, each holding an account id
 * and an app id.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.GetApiRequest;

import java.util.ArrayList;

public final class GetAccountIdRequest extends GetApiRequest<GetAccountIdRequest.Response> {

    private final String appId;
    private final String userId;
    private final String accessToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        return baseUrl + "/users/" + userId + "/accounts";
    }

    public GetAccountIdRequest(Context context, String appId, String userId, String accessToken) {
        super(context, Response.class);
        this.appId = appId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected void setupUrlParameters(GenericUrl url) {
        super.setupUrlParameters(url);
        // The base parameters are kept, and appId is added after them.
        url.set("appId", appId);
    }

    public static class Response {
        @Key
        private ArrayList<Account> accounts;

        public ArrayList<Account> getAccounts() {
            return accounts;
        }
    }

    public static class Account {
        @Key
        private String accountId;
        @Key
        private String appId;

        public String getAccountId() {
            return accountId;
        }

        public String getAppId() {
            return appId;
        }
    }
}
