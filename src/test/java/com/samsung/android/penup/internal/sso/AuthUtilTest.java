/*
 * Checks AuthUtil against a client built with a client id and two scopes. A redirect url connects
 * the client only when its state matches the expected one and it carries both a token and an
 * expiry, while scope lists and error urls turn into text and a ResponseResult.
 */
package com.samsung.android.penup.internal.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.penup.PenupClient;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilTest {

    private PenupClient client() {
        return new PenupClient.Builder(RuntimeEnvironment.getApplication()).setClientId("app")
                .addScope(Scope.READ_MY_RESOURCES).addScope(Scope.POST_RESOURCES).build();
    }

    @Test
    public void redirectSignsInOnlyWithItsOwnState() {
        PenupClient client = client();

        // With the wrong state the redirect is refused and the client stays unconnected.
        assertFalse(AuthUtil.parseRedirectUrl("penup://success#access_token=t1&expires_in=3600&state=other", "s1", client));
        assertFalse(client.isConnected());
        // The state matches but there is no expires_in, and it is refused too, so the token alone
        // is not enough.
        assertFalse(AuthUtil.parseRedirectUrl("penup://success#access_token=t1&state=s1", "s1", client));
        assertTrue(AuthUtil.parseRedirectUrl("penup://success#access_token=t1&expires_in=3600&state=s1", "s1", client));
        assertTrue(client.isConnected());
        assertEquals("t1", client.getAccessToken());
    }

    @Test
    public void scopesAndErrorsReadFromUrls() {
        // Scope names are joined with + in the order the builder added them.
        assertEquals("read_my_resources+post_resources", AuthUtil.createScopeList(client().getScopeList()));
        // The error url's query gives the code as a number and the message percent-decoded, so %20
        // becomes a space.
        ResponseResult error = AuthUtil.parseErrorUrl(AuthUtil.OAUTH_ERROR_URL + "?code=3003&message=Unknown%20client");
        assertEquals(3003, error.getCode());
        assertEquals("Unknown client", error.getMessage());
    }
}
