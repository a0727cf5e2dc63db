/*
 * Shows a configurable alert dialog whose settings all live in an arguments Bundle, so they
 * survive fragment recreation. The Builder writes the title, message, buttons with result codes,
 * an optional "never show again" checkbox and an optional preference-based show condition into
 * that Bundle. Its show() reads the app preferences and then skips the dialog, delivers a
 * remembered result, or attaches the Bundle to a new fragment. On creation the fragment wraps the
 * same Bundle and target in a new Builder. Button clicks and cancel save the checkbox choice and
 * send the matching result code to the target fragment or to a ResultListener activity.
 */
package org.belrotra.cast.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.belrotra.cast.AppSettings;

/**
 * The instance fields below are rebuilt from the arguments in onCreateDialog, not carried over
 * from the Builder that showed the dialog.
 */
public class PromptDialogFragment extends DialogFragment {
    public interface ResultListener { // capture result of prompt
        void onResult(int targetRequestCode, int resultCode, Intent data);
    }

    /**
     * Serves two roles: it collects options before showing, and, rebuilt around the fragment's
     * arguments, it reads them back and delivers results.
     */
    public static class Builder {
        private FragmentActivity activity;
        private Bundle args;
        private int requestCode;
        private Fragment targetFragment;

        /**
         * Starts with an empty Bundle, request code 0 and no target fragment.
         */
        Builder(FragmentActivity activity) {
            this(activity, new Bundle(), 0, null);
        }

        Builder(FragmentActivity activity, Bundle args, int reqCode, Fragment targetFragment) {
            this.activity = activity;
            this.args = args;
            this.requestCode = reqCode;
            this.targetFragment = targetFragment;
        }

        String getTitle() { return args.getString("title", null); }
        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }
        public Builder setTitle(int titleResId) {
            return setTitle(activity.getString(titleResId));
        }

        CharSequence getMessage() { return args.getCharSequence("message", null); }
        public Builder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }
        public Builder setMessage(int messageResId) {
            return setMessage(activity.getString(messageResId));
        }

        String getNeverShowKey() { return args.getString("neverShowKey", null); }
        public Builder setNeverShow(String neverShowKeyPref, int neverShowLayout, int checkbox) {
            args.putString("neverShowKey", neverShowKeyPref);
            args.putInt("neverShowLayout", neverShowLayout);
            args.putInt("neverShowCheckbox", checkbox);
            return this;
        }
        public Builder setNeverShow(int neverShowKeyPreference, int neverShowLayout, int checkbox) {
            return setNeverShow(
                activity.getString(neverShowKeyPreference), neverShowLayout, checkbox
            );
        }

        /**
         * A separate flag is needed because 0 is a legal result value and cannot mark "unset".
         */
        boolean hasNeverShowResult() { return args.getBoolean("hasNeverShowResult", false); }
        int getNeverShowResult() { return args.getInt("neverShowResult", 0); }
        public Builder setNeverShowResult(int result) {
            args.putInt("neverShowResult", result);
            args.putBoolean("hasNeverShowResult", true);
            return this;
        }

        int getNeverShowCheckbox() { return args.getInt("neverShowCheckbox"); }
        int getNeverShowLayout() { return args.getInt("neverShowLayout"); }

        /**
         * None of the Builder's setters writes these keys, so unless the Bundle already holds
         * them, cancel delivers nothing and the cancel result reads as 0.
         */
        boolean isCancelRequested() { return args.getBoolean("onCancelRequested", false); }
        int getCancelResult() { return args.getInt("onCancelResult", 0); }

        String getPositiveText() { return args.getString("positiveText"); }
        int getPositiveResult() { return args.getInt("positiveResult"); }
        public Builder setPositiveButton(String text, int result) {
            args.putString("positiveText", text);
            args.putInt("positiveResult", result);
            return this;
        }
        public Builder setPositiveButton(int textResId, int result) {
            return setPositiveButton(activity.getString(textResId), result);
        }

        String getNegativeText() { return args.getString("negativeText"); }
        int getNegativeResult() { return args.getInt("negativeResult"); }
        public Builder setNegativeButton(String text, int result) {
            args.putString("negativeText", text);
            args.putInt("negativeResult", result);
            return this;
        }
        public Builder setNegativeButton(int textResId, int result) {
            return setNegativeButton(activity.getString(textResId), result);
        }

        boolean isShowConditionValue() { return args.getBoolean("showConditionKeyValue", false); }
        String getShowConditionKey() { return args.getString("showConditionKey",null); }
        /**
         * The dialog shows only if the stored preference, or the given value when the key is
         * absent, equals the given value. Example: setShowCondition(k, true) with k stored as
         * false skips the dialog, while an absent k defaults to true and shows it.
         */
        public Builder setShowCondition(String showConditionKey, boolean showConditionValue) {
            args.putString("showConditionKey", showConditionKey);
            args.putBoolean("showConditionKeyValue", showConditionValue);
            return this;
        }
        public Builder setShowCondition(int keyResId, boolean showConditionValue) {
            return setShowCondition(activity.getString(keyResId), showConditionValue);
        }

        /**
         * This is true only after setRequestCode or setTargetFragment has been called.
         */
        boolean isResultRequested() {
            return args.getBoolean("resultRequested", false);
        }
        public Builder setRequestCode(int requestCode) {
            args.putBoolean("resultRequested", true);
            this.requestCode = requestCode;
            return this;
        }
        public Builder setTargetFragment(int requestCode, Fragment targetFragment) {
            setRequestCode(requestCode);
            this.targetFragment = targetFragment;
            return this;
        }

        /**
         * A target fragment takes precedence and receives an empty Intent. Otherwise an activity
         * implementing ResultListener gets the request code and an Intent with every argument as
         * extras. With neither, the result is dropped.
         */
        private void deliverResult(int result) {
            if (targetFragment != null) {
                targetFragment.onActivityResult(requestCode, result, new Intent());
                return;
            }
            if (activity instanceof ResultListener) {
                Intent data = new Intent();
                data.putExtras(args);
                ((ResultListener) activity).onResult(requestCode, result, data);
            }

        }

        // Never show handling
        void deliverNeverShowResult() { deliverResult(getNeverShowResult()); }

        // Cancellation handling
        void deliverCancelResult() { deliverResult(getCancelResult()); }

        // Positive button handling
        void deliverPositiveResult() { deliverResult(getPositiveResult()); }

        // Negative button handling
        void deliverNegativeResult() { deliverResult(getNegativeResult()); }

        public void show() {
            SharedPreferences prefs = AppSettings.getPrefs(activity);
            String showConditionKey = getShowConditionKey();
            // The show condition is checked before the never-show preference, so a failed
            // condition returns silently even when a never-show result is set.
            if (
                showConditionKey != null &&
                    prefs.getBoolean(showConditionKey, isShowConditionValue()) != isShowConditionValue()
            ) {
                return;
            }
            String neverShowKey = getNeverShowKey();
            if (neverShowKey != null && prefs.getBoolean(neverShowKey, false)) {
                // A remembered never-show choice still yields a result, but only if one was
                // requested and a never-show result was set. It is posted to the UI thread without
                // showing a dialog.
                if (isResultRequested() && hasNeverShowResult()) {
                    activity.runOnUiThread(this::deliverNeverShowResult);
                }
                return;
            }
            PromptDialogFragment prompt = new PromptDialogFragment();
            prompt.setArguments(args);
            // Passing the target and request code through the fragment API lets getTargetFragment
            // and getTargetRequestCode restore them in onCreateDialog.
            prompt.setTargetFragment(targetFragment, requestCode);
            // The fixed tag is what dismissIfShowing looks up.
            prompt.show(activity.getSupportFragmentManager(), "PromptDialogFragment");
        }
    }

    public static Builder newBuilder(FragmentActivity activity) { return new Builder(activity); }

    private Builder prompt;
    private CheckBox neverShowCheckBox;
    private SharedPreferences prefs;

    /**
     * Does nothing for a null manager or when no fragment carries the tag.
     */
    public static void dismissIfShowing(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag("PromptDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        saveNeverShowChoice();
        prompt.deliverPositiveResult();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        saveNeverShowChoice();
        prompt.deliverNegativeResult();
    }

    /**
     * Only writes true, so an unchecked box leaves any stored value unchanged. It relies on
     * neverShowCheckBox having been inflated, which onCreateDialog does whenever a never-show key
     * exists.
     */
    private void saveNeverShowChoice() {
        if (prompt.getNeverShowKey() == null) {
            return;
        }
        if (neverShowCheckBox.isChecked()) {
            prefs.edit().putBoolean(prompt.getNeverShowKey(), true).apply();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The checkbox choice is saved on cancel too; a result follows only when cancel was
        // requested and the fragment is still attached.
        saveNeverShowChoice();
        if (!prompt.isCancelRequested()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        prompt.deliverCancelResult();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity the default dialog is returned and prompt stays unset.
            return super.onCreateDialog(savedInstanceState);
        }
        // Wraps the same arguments Bundle, so the getters see exactly what the original Builder
        // wrote.
        prompt = new Builder(activity, getArguments(), getTargetRequestCode(), getTargetFragment());
        prefs = AppSettings.getPrefs(activity);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
            .setTitle(prompt.getTitle())
            .setMessage(prompt.getMessage())
        ;
        if (prompt.getNeverShowKey() != null) {
            // Inflates the caller-supplied layout with no parent and finds the checkbox by the
            // supplied id.
            View checkboxLayout = activity.getLayoutInflater()
                .inflate(prompt.getNeverShowLayout(), null);
            neverShowCheckBox = checkboxLayout
                .findViewById(prompt.getNeverShowCheckbox());
            dialogBuilder.setView(checkboxLayout);
        }
        // Each button is added only when its text was set, so a prompt with neither text has no
        // buttons and can only be cancelled.
        if (prompt.getPositiveText() != null) {
            dialogBuilder.setPositiveButton(
                prompt.getPositiveText(),
                (dialog, which) -> onPositiveClick(dialog, which)
            );
        }
        if (prompt.getNegativeText() != null) {
            dialogBuilder.setNegativeButton(
                prompt.getNegativeText(),
                (dialog, which) -> onNegativeClick(dialog, which)
            );
        }
        return dialogBuilder.create();
    }
}
