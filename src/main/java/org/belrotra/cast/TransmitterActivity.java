/*
 * Hosts the transmitter screen and adds a TransmitterFragment built for the pro SKU string, but
 * only on first creation. When the activity is recreated with saved state, the fragment manager
 * restores the existing fragment, so adding another would duplicate it.
 */
package org.belrotra.cast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.screenshare.transmitter.R;

public class TransmitterActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_transmitter);
    if (savedInstanceState == null) {
      String sku = getString(R.string.sku_pro);
      getSupportFragmentManager().beginTransaction().add(
          android.R.id.content,
          TransmitterFragment.checkPurchase(sku)
      ).commit();
    }
  }
}
