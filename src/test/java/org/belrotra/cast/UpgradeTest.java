package org.belrotra.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.screenshare.transmitter.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: upgrading to Pro through the billing stand-in, verified by the signaling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends StandInTestBase {
  /**
   * The formatted upgrade label, which the screen shows once SKU details arrive.
   */
  private String price;

  @After
  public void resetBilling() {
    BillingClient.setOwnedPurchases();
    BillingClient.setUnavailable(false);
  }

  private Button upgrade() {
    return host.activity.findViewById(R.id.upgrade_button);
  }

  private String edition() {
    return ((TextView) host.activity.findViewById(R.id.edition)).getText().toString();
  }

  private void openScreenWithPrice() {
    openScreen();
    price = host.activity.getString(R.string.upgrade_price, "$2.99");
    assertTrue(host.idleUntil(() -> price.equals(upgrade().getText().toString()), 10000));
  }

  /** The user taps upgrade; Play's purchase screen covers the app until it ends. */
  private void tapUpgradeThroughPlay() {
    upgrade().performClick();
    host.controller.pause();
    host.idle();
    host.controller.resume();
    host.idle();
  }

  @Test
  public void thePurchaseFlowEndsUnpaidAndTheScreenSaysCanceled() {
    openScreenWithPrice();
    tapUpgradeThroughPlay();
    assertEquals(host.activity.getString(R.string.upgrade_canceled), host.dialogMessage());
    assertFalse(host.fragment().hasVerifiedPurchase());
  }

  @Test
  public void anOwnedPurchaseIsVerifiedRefusedAndTheAppStaysFree() throws Exception {
    BillingClient.setOwnedPurchases(new Purchase(
        "{\"productId\":\"" + host.app.getString(R.string.sku_pro) + "\"}", "signature"));
    openScreenWithPrice();
    assertTrue(loggedContaining("order of peer"));
    assertFalse(host.fragment().hasVerifiedPurchase());
    assertEquals(host.activity.getString(R.string.edition_free), edition());
    assertTrue(upgrade().isEnabled());
  }

  @Test
  public void unavailableBillingDisablesTheUpgradeControl() {
    // Set before the screen opens, so the connection made on opening finishes with
    // BILLING_UNAVAILABLE.
    BillingClient.setUnavailable(true);
    openScreen();
    assertTrue(host.idleUntil(() -> !upgrade().isEnabled(), 10000));
  }

  @Test
  public void aLostBillingConnectionIsRetried() {
    openScreenWithPrice();
    // Each connected client gets onBillingServiceDisconnected on the next main-looper idle, which
    // the following idle() runs.
    BillingClient.disconnectAll();
    host.idle();
    upgrade().performClick();
    host.idle();
    // A click while disconnected shows the no-billing-service message instead of starting the
    // flow.
    assertEquals(host.activity.getString(R.string.no_billing_service), host.dialogMessage());

    // The retry comes five seconds later; then the purchase flow runs again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    tapUpgradeThroughPlay();
    assertEquals(host.activity.getString(R.string.upgrade_canceled), host.dialogMessage());
  }
}
