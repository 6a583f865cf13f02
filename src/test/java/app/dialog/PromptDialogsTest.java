/*
 * Tests the small prompt dialogs one group per test, all appending their callbacks to reported.
 * Besides the reported values, each test checks whether a dialog is still showing after the tap.
 * The agreement, pro and provider login dialogs close, while the service and permission dialogs
 * stay open.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.latestShowing;
import static app.dialog.DialogTouch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.solderia.coolbeat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The prompts that only report a choice: each opened as its caller opens it, then tapped. */
@RunWith(RobolectricTestRunner.class)
public class PromptDialogsTest {
    /**
     * Collects every callback as a string in call order; JUnit makes a new instance per test, so
     * it starts empty in each one.
     */
    private final List<String> reported = new ArrayList<>();

    @Test
    public void agreementReportsTheTappedChoiceAndCloses() {
        AgreementDialog dialog = new AgreementDialog(caller());
        dialog.setListener(type -> reported.add("choice " + type));
        dialog.show();
        // The privacy policy label reports its own choice and also closes the dialog, so the
        // dialog is shown again before the agree button is tapped.
        tap(find(R.id.privacyPolicyLabel));
        assertFalse(latestShowing());
        dialog.show();
        tap(find(R.id.agreeButton));
        assertFalse(latestShowing());
        assertEquals(List.of("choice " + AgreementDialog.PRIVACY_POLICY, "choice " + AgreementDialog.AGREE), reported);
    }

    @Test
    public void proDialogClosesBeforeReportingRestore() {
        ProDialog dialog = new ProDialog(caller());
        dialog.setListener(new ProDialog.ProListener() {
            public void onComplain() { reported.add("complain"); }
            public void onBuyPro() { reported.add("buy"); }
            // Records whether a dialog is showing at the moment of the callback; the expected
            // "restore false" proves the dialog is dismissed first.
            public void onRestorePro() { reported.add("restore " + latestShowing()); }
        });
        dialog.show();
        tap(find(R.id.restoreProButton));
        assertEquals(List.of("restore false"), reported);
    }

    @Test
    public void serviceAndPermissionDialogsStayOpenAfterReporting() {
        Activity activity = caller();
        ServiceDialog service = new ServiceDialog(activity);
        service.setListener(action -> reported.add("action " + action));
        service.show();
        // The support group row shows only with the "ctft" preference set.
        assertEquals(View.GONE, find(R.id.qqGroupLayout).getVisibility());
        tap(find(R.id.refreshProButton));
        // Reporting the refresh action leaves the service dialog open.
        assertTrue(latestShowing());

        PermissionDialog permission = new PermissionDialog(activity);
        permission.setListener(() -> reported.add("storage"));
        permission.show();
        tap(find(R.id.storagePermButton));
        assertTrue(latestShowing());
        assertEquals(List.of("action " + ServiceDialog.ACTION_REFRESH_PRO, "storage"), reported);
    }

    @Test
    public void loginDialogsReportTheProviderAndTheTypedAccount() {
        Activity activity = caller();
        LoginDialog login = new LoginDialog(activity);
        login.setListener(new LoginDialog.LoginListener() {
            public void onQQLogin() { reported.add("qq"); }
            public void onWXLogin() { reported.add("wx"); }
        });
        login.show();
        // The second provider button reports "wx" and closes the login dialog.
        find(R.id.loginWXButton).performClick();
        assertFalse(latestShowing());

        EmailLoginDialog email = new EmailLoginDialog(activity);
        email.setListener((address, password) -> reported.add(address + ":" + password));
        email.show();
        ((EditText) find(R.id.emailInputBar)).setText("user@example.com");
        ((EditText) find(R.id.passwordInputBar)).setText("secret");
        // The login button hands the typed address and password to the listener exactly as they
        // were entered.
        tap(find(R.id.loginButton));
        assertEquals(List.of("wx", "user@example.com:secret"), reported);
    }
}
