/*
 * Holds what one app needs to talk to PEN.UP. A Builder gathers the context, client id, connection
 * callback and scopes, and build() hands them to a client that owns one Session. connect() opens
 * AuthDialog with this client, and the sign-in result is written into the Session through
 * setAuthResult. After that, getAccessToken supplies the token for API calls and isConnected
 * checks whether it has expired.
 */
package com.samsung.android.penup;

import android.content.Context;

import com.samsung.android.penup.internal.dialog.AuthDialog;

import java.util.ArrayList;

/**
 * An app's link to PEN.UP: its client id, the scopes it asks for and, once signed in through
 * AuthDialog, the access token that every API call carries.
 */
public class PenupClient {

    /** Told how a connect() ended. */
    public interface ConnectionCallback {
        void onConnected();

        void onConnectionFailed(ResponseResult responseResult);
    }

    public static class Builder {
        private final Context mContext;
        private String mClientId;
        private ConnectionCallback mCallback;
        /**
         * Scopes keep the order and any duplicates of the addScope calls. The built client holds
         * this same list object, so a later addScope on the same Builder changes the client's
         * scopes too.
         */
        private final ArrayList<String> mScopeList = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        public Builder setCallback(ConnectionCallback callback) {
            mCallback = callback;
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopeList.add(scope.getValue());
            return this;
        }

        public PenupClient build() {
            return new PenupClient(this);
        }
    }

    /** The sign-in that AuthUtil records from the authorize redirect. */
    public static class Session {
        private String mAccessToken;
        private long mExpiresAtMillis;

        public void setAuthResult(String clientId, ArrayList<String> scopeList, String accessToken,
                long expiresIn) {
            mAccessToken = accessToken;
            mExpiresAtMillis = System.currentTimeMillis() + expiresIn * 1000;
        }

        /**
         * This is false before any sign-in, because the token is still null, and false again once
         * the clock passes the stored end time.
         */
        boolean isValid() {
            return mAccessToken != null && System.currentTimeMillis() < mExpiresAtMillis;
        }
    }

    private final Context mContext;
    private final String mClientId;
    private final ArrayList<String> mScopeList;
    private final ConnectionCallback mConnectionCallback;
    private final Session mSession = new Session();

    private PenupClient(Builder builder) {
        mContext = builder.mContext;
        mClientId = builder.mClientId;
        mScopeList = builder.mScopeList;
        mConnectionCallback = builder.mCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public String getClientId() {
        return mClientId;
    }

    public ArrayList<String> getScopeList() {
        return mScopeList;
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * This is null until a sign-in is recorded, and the token's expiry is not checked here.
     */
    public String getAccessToken() {
        return mSession.mAccessToken;
    }

    public boolean isConnected() {
        return mSession.isValid();
    }

    /** Signs in through the PEN.UP authorize page; the callback hears how it ended. */
    public void connect() {
        new AuthDialog(this, mConnectionCallback).launchAuthDialog();
    }
}
