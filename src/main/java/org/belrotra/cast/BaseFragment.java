/*
 * Gives fragments shared dialog helpers built on PromptDialogFragment: plain messages, titled
 * alerts with an OK button, and a yes/no crash-report prompt. The crash prompt targets this
 * fragment with request code 3, so its answer comes back through onActivityResult. There, a
 * positive answer turns crash reporting on.
 */
package org.belrotra.cast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.screenshare.transmitter.R;

import org.belrotra.cast.dialog.PromptDialogFragment;

public abstract class BaseFragment extends Fragment {
  /**
   * Kept per fragment instance, so a new instance can show the prompt again.
   */
  private boolean crashPromptShown = false;

  protected void showMessage(int message) {
    showMessage(getString(message));
  }

  protected void showAlert(int title, int message) {
    PromptDialogFragment.newBuilder(getActivity())
        .setTitle(title).setMessage(message)
        .setPositiveButton(R.string.ok, DialogInterface.BUTTON_POSITIVE)
        .show();
  }

  protected void showAlert(int title, String message) {
    PromptDialogFragment.newBuilder(getActivity())
        .setTitle(title).setMessage(message)
        .setPositiveButton(R.string.ok, DialogInterface.BUTTON_POSITIVE)
        .show();
  }

  /**
   * The flag is set once show has been called, so every later call on this instance returns at
   * once.
   */
  protected void promptCrashReport(FragmentActivity activity) {
    if (crashPromptShown) return;
    PromptDialogFragment.newBuilder(activity)
        .setTargetFragment(3, this)
        .setMessage(R.string.crash_report_prompt_message)
        .setPositiveButton(R.string.yes, DialogInterface.BUTTON_POSITIVE)
        .setNegativeButton(R.string.no, 0)
        .setShowCondition(R.string.crash_report_pref, false)
        .setNeverShow(R.string.crash_report_prompt_disable,
            R.layout.dialog_prompt_checkbox, android.support.design.R.id.checkbox)
        .setNeverShowResult(0)
        .show();
    crashPromptShown = true;
  }

  protected void showMessage(String message) {
    PromptDialogFragment.newBuilder(getActivity())
        .setMessage(message)
        .setPositiveButton(R.string.ok, DialogInterface.BUTTON_POSITIVE)
        .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // crash report prompt
      case 3: {
        // The context is null once the fragment is detached, and in that case the answer is
        // dropped.
        Context context = getContext();
        if (context != null && resultCode == DialogInterface.BUTTON_POSITIVE) {
          AppSettings.enableCrashReport(context);
        }
      }
      break;
      // Any other request code goes to the superclass.
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d("AbstractFragment", "Creating...");
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    Log.d("AbstractFragment", "Destroying...");
    super.onDestroy();
  }
}
