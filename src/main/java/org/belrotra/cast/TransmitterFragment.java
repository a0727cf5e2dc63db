/*
 * Runs a screen-share call from the UI. Start checks the receiver id and asks for the microphone
 * permission when the mic setting is on but the permission is missing. It then asks for
 * screen-capture consent and passes the granted result to the service's requestCall with a limit
 * of 0, or 600000 ms when no purchase is verified. The service's callbacks update the status line
 * and show dialogs for failures. Billing hooks set the edition label and the upgrade button's
 * state and price label, and getSku takes the sku from the arguments stored by checkPurchase.
 */
package org.belrotra.cast;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.screenshare.transmitter.R;

import org.belrotra.caller.CallSession;
import org.belrotra.caller.Caller;

/**
 * The transmitter screen: a status line, the receiver id field and the start, stop and upgrade
 * controls.
 */
public class TransmitterFragment extends UpgradableFragment
    implements TransmitterService.ServiceCallbacks {
  /**
   * How long the free edition shares before it stops by itself, in minutes.
   */
  private static final int FREE_LIMIT_MINUTES = 10;
  /**
   * These request codes tell the two asynchronous results apart when they come back to this
   * fragment.
   */
  private static final int REQUEST_SCREEN_CAPTURE = 1;
  private static final int REQUEST_RECORD_AUDIO = 2;

  private TextView statusView;
  private TextView editionView;
  private EditText receiverIdView;
  private Button upgradeButton;
  /**
   * Holds the id between the start click and the permission and capture results that arrive later,
   * and fills the later status and error messages.
   */
  private String receiverId;

  /**
   * getSku reads the sku back from the arguments set here.
   */
  public static TransmitterFragment checkPurchase(String sku) {
    Bundle args = new Bundle();
    args.putString("sku", sku);
    TransmitterFragment fragment = new TransmitterFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_transmitter, container, false);
    statusView = view.findViewById(R.id.status);
    editionView = view.findViewById(R.id.edition);
    receiverIdView = view.findViewById(R.id.receiver_id);
    upgradeButton = view.findViewById(R.id.upgrade_button);
    view.findViewById(R.id.start_button).setOnClickListener(v -> onStartClicked());
    view.findViewById(R.id.stop_button).setOnClickListener(v -> onStopClicked());
    upgradeButton.setOnClickListener(v -> startPurchase());
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    promptCrashReport(getActivity());
  }

  /**
   * Call callbacks can still arrive after the fragment is gone (the service ends its call when it
   * is unbound), so the status is only shown while the fragment is added.
   */
  private void setStatus(int status, Object... args) {
    if (isAdded() && statusView != null) {
      statusView.setText(getString(status, args));
    }
  }

  private void onStartClicked() {
    // The id is trimmed, so an input of only spaces counts as empty and the error is shown on the
    // field.
    String id = receiverIdView.getText().toString().trim();
    if (id.isEmpty()) {
      receiverIdView.setError(getString(R.string.receiver_id_missing));
      return;
    }
    // Before the binding connects there is nothing to call, and receiverId is left unchanged.
    if (service == null) {
      setStatus(R.string.status_not_ready);
      return;
    }
    receiverId = id;
    // The mic is asked for first; the service leaves it out when it is not granted.
    if (AppSettings.isMicEnabled(getContext()) && ContextCompat.checkSelfPermission(getContext(),
        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // The flow continues in onRequestPermissionsResult, which goes on to requestScreenCapture.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
      return;
    }
    requestScreenCapture();
  }

  private void requestScreenCapture() {
    MediaProjectionManager manager = (MediaProjectionManager) getContext()
        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
  }

  private void onStopClicked() {
    if (service != null) {
      service.requestHangUp();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    if (requestCode == REQUEST_RECORD_AUDIO) {
      // Capture is requested whether the permission was granted or denied, because grantResults is
      // not checked here.
      requestScreenCapture();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_SCREEN_CAPTURE) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // Covers both a refused consent and a service that went away while the system prompt was open.
    if (resultCode != Activity.RESULT_OK || service == null) {
      setStatus(R.string.status_capture_refused);
      return;
    }
    setStatus(R.string.status_placing_call, receiverId);
    // The long literal keeps the product in long. A free edition gets 10 * 60 * 1000 = 600000 ms,
    // and a verified purchase passes 0.
    service.requestCall(receiverId, data,
        hasVerifiedPurchase() ? 0 : FREE_LIMIT_MINUTES * 60 * 1000L);
  }

  //
  // TransmitterService.ServiceCallbacks
  //

  @Override
  public void onCallConnected() {
    setStatus(R.string.status_calling, receiverId);
  }

  @Override
  public void onAudioError(String reason) {
    if (isAdded()) {
      showMessage(getString(R.string.audio_error, reason));
    }
  }

  @Override
  public void onCallFailed(Caller.CallError error, String reason) {
    // setStatus checks isAdded itself. The dialog needs this fragment attached, because getString
    // throws when the fragment is not attached.
    setStatus(R.string.status_failed, error);
    if (!isAdded()) {
      return;
    }
    int message;
    // NOT_FOUND, OFFLINE and CALLING each pick their own message, and any other error uses the
    // generic one. For example, NOT_FOUND with receiver "nobody" formats call_error_not_found with
    // "nobody" and the reason.
    switch (error) {
      case NOT_FOUND:
        message = R.string.call_error_not_found;
        break;
      case OFFLINE:
        message = R.string.call_error_offline;
        break;
      case CALLING:
        message = R.string.call_error_calling;
        break;
      default:
        message = R.string.call_error;
        break;
    }
    showAlert(R.string.call_failed_title, getString(message, receiverId, reason));
  }

  @Override
  public void onCallStateChanged(CallSession.CallState state) {
    setStatus(R.string.status_state, state);
  }

  @Override
  public void onCallEnded(CallSession.CallState state, String reason) {
    // A call that the service stopped itself shows the free-limit text with 10 minutes instead of
    // the end state.
    if (service != null && service.isAutoStopped()) {
      setStatus(R.string.status_free_limit, FREE_LIMIT_MINUTES);
    } else {
      setStatus(R.string.status_ended, state);
    }
  }

  @Override
  public void onCallAnswered() {
    setStatus(R.string.status_sharing, receiverId);
  }

  //
  // Billing
  //

  @Override
  protected String getSku() {
    // This is null-unsafe when the fragment was created without arguments, as checkPurchase always
    // supplies them.
    return getArguments().getString("sku");
  }

  private void setEdition(int edition) {
    // Billing results that arrive before onCreateView has built the views are dropped.
    if (editionView != null) {
      editionView.setText(edition);
    }
  }

  @Override
  protected void onNotPurchasable() {
    setEdition(R.string.edition_free);
  }

  @Override
  protected void onPurchaseConfirmed() {
    setEdition(R.string.edition_pro);
    if (upgradeButton != null) {
      upgradeButton.setEnabled(false);
    }
  }

  @Override
  protected void onAlreadyPurchased() {
    setEdition(R.string.edition_verifying);
  }

  /**
   * This override only disables the upgrade button and leaves the service bound.
   */
  @Override
  protected void unbindTransmitterService() {
    if (upgradeButton != null) {
      upgradeButton.setEnabled(false);
    }
  }

  @Override
  protected void showError(String message) {
    showMessage(message);
  }

  @Override
  protected void showVerifyError(String message) {
    showMessage(message);
  }

  @Override
  protected void onSkuDetailsLoaded(SkuDetails skuDetails) {
    // The formatted price from the billing library goes into the button label.
    if (upgradeButton != null) {
      upgradeButton.setText(getString(R.string.upgrade_price, skuDetails.getPrice()));
    }
  }
}
