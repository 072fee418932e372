/*
 * Drives LoginActivity through real clicks against the Community held by the StandInRule field.
 * open builds the activity in register or login mode through the REGISTER_NEW_USER_KEY extra, type
 * fills a field, and dialogMessage reads the text of the newest dialog. Outcomes show up later, so
 * each step waits with StandInRule.await on something visible (the activity finishing, a dialog
 * existing) before asserting. The first test registers, logs out, logs in and asks for a reset;
 * the second checks that a wrong password and an empty name are both refused.
 */
package com.dalvetec.infinitestudio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Community;
import standin.StandInRule;

/** LoginActivity against the stand-in community server (stubs/standin/Community). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The rule's Community is read through server.get to inspect stored accounts and reset
     * requests.
     */
    @Rule
    public StandInRule server = new StandInRule();

    private static LoginActivity open(boolean register) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(LoginActivity.REGISTER_NEW_USER_KEY, register);
        // setup() takes the activity through create, start and resume, so its views exist when
        // type and findViewById are called.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogMessage() throws Exception {
        // Waits until any dialog exists, then reads its message_text view.
        StandInRule.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void registerLogInAndResetPassword() throws Exception {
        LoginActivity register = open(true);
        type(register, R.id.edit_name, "Ann");
        type(register, R.id.edit_email, "ann@example.org");
        type(register, R.id.edit_password, "paintings1");
        type(register, R.id.edit_password_confirm, "paintings1");
        register.findViewById(R.id.login_button).performClick();
        // Registration counts as done once the activity finishes; the account is then looked up by
        // email in the server's map.
        StandInRule.await(register::isFinishing);
        Community.Account account = server.get(Community.class).accounts.get("ann@example.org");
        assertEquals("Ann", account.name);

        // info is queried again after the next login, so it reflects what LoginActivity stores
        // rather than a snapshot; logout clears the state the registration left, so the login
        // below must set it afresh.
        AccountInfo info = new AccountInfo(register);
        info.logout();
        LoginActivity login = open(false);
        type(login, R.id.edit_email, "ann@example.org");
        type(login, R.id.edit_password, "paintings1");
        login.findViewById(R.id.login_button).performClick();
        StandInRule.await(login::isFinishing);
        assertTrue(info.isUserLoggedIn());
        assertEquals("ann@example.org", info.getEmail());
        // The password is kept exactly as typed.
        assertEquals("paintings1", info.getPassword());

        LoginActivity reset = open(false);
        type(reset, R.id.edit_email, "ann@example.org");
        reset.findViewById(R.id.password_reset_button).performClick();
        // The confirmation ends with a colon and the address; resets holds requests in order, and
        // this is the only one, so it sits at index 0.
        assertTrue(dialogMessage().endsWith(": ann@example.org"));
        assertEquals("ann@example.org", server.get(Community.class).resets.get(0));
        // addresses under top-level domains longer than four letters are valid too
        assertTrue(LoginActivity.isEmailValid("ann@example.studio"));
    }

    @Test
    public void wrongPasswordAndEmptyNameAreRefused() throws Exception {
        Community.Account account = new Community.Account();
        account.uid = "1";
        account.name = "Ann";
        account.email = "ann@example.org";
        account.password = "paintings1";
        server.get(Community.class).accounts.put(account.email, account);

        LoginActivity login = open(false);
        type(login, R.id.edit_email, "ann@example.org");
        type(login, R.id.edit_password, "sculptures");
        login.findViewById(R.id.login_button).performClick();
        // A refused login shows alert_incorrect_login in a dialog, keeps the activity open, shows
        // the login button again and stores no login.
        assertEquals(login.getString(R.string.alert_incorrect_login), dialogMessage());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertFalse(new AccountInfo(login).isUserLoggedIn());

        LoginActivity register = open(true);
        type(register, R.id.edit_email, "bob@example.org");
        type(register, R.id.edit_password, "paintings1");
        type(register, R.id.edit_password_confirm, "paintings1");
        // The name field is left empty on purpose.
        register.findViewById(R.id.login_button).performClick();
        // An empty name is caught before anything reaches the server: a toast appears and the
        // server still holds only the one account put in above.
        assertEquals(register.getString(R.string.alert_enter_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.get(Community.class).accounts.size());
    }
}
