/*
 * Checks the rules of small helpers: the fast-click guard read against Robolectric's clock,
 * account and password format checks with their toasts, and device facts read from the SIM and
 * from manifest meta-data.
 */
package com.m2.motusdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.m2.m2frame.GameTest;
import com.m2.motusdk.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class UtilsRulesTest extends GameTest {
    @Test
    public void clickGuardSpansHalfASecondFromTheLastAcceptedClick() {
        // Trace: the click at 0 ms is accepted; at 300 ms it is rejected and does not move the
        // window; at 500 ms it is accepted and starts a new window; at 999 ms it is rejected
        // again.
        assertFalse(ClickUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(ClickUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertFalse(ClickUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertTrue(ClickUtils.isFastClick());
    }

    @Test
    public void accountAndPasswordChecks() {
        Context context = RuntimeEnvironment.getApplication();
        // True here marks a value that is rejected and followed by a toast: "abc12" with 5
        // characters, a 21-character name and "abc-123" with a hyphen are rejected, while
        // underscores and 20 characters pass.
        assertFalse(AppUtils.validateAccount(context, "abc_123"));
        assertFalse(AppUtils.validateAccount(context, "a23456789012345678_0"));
        assertTrue(AppUtils.validateAccount(context, "abc12"));
        assertTrue(AppUtils.validateAccount(context, "a234567890123456789_1"));
        assertTrue(AppUtils.validateAccount(context, "abc-123"));
        assertEquals(context.getString(R.string.error_account_format), ShadowToast.getTextOfLatestToast());
        // Passwords with 5 characters, a space or 21 characters are rejected, and "p@ss-1" is
        // accepted.
        assertFalse(AppUtils.validatePassword(context, "p@ss-1"));
        assertTrue(AppUtils.validatePassword(context, "pass1"));
        assertTrue(AppUtils.validatePassword(context, "pass word"));
        assertTrue(AppUtils.validatePassword(context, "123456789012345678901"));
        assertEquals(context.getString(R.string.error_password_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceFactsFromTheSimAndTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted first so that the subscriber id set on the SIM can be read
        // to give the operator name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId("460110123456789");
        assertEquals("中国电信", DeviceInfo.getOperatorName(context));
        // A meta-data key that is absent gives the default passed in.
        assertEquals("fallback", DeviceInfo.getMetaData(context, "NO_SUCH_KEY", "fallback"));
    }
}
