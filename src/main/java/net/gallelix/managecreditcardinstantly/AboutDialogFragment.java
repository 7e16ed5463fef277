/*
 * Builds a one-button alert that shows the app name as its title and a version message filled from
 * the installed package's versionName. The OK button only dismisses it.
 */
package net.gallelix.managecreditcardinstantly;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.gallelix.creditcardmanager.R;

/** The app's name and version. */
public class AboutDialogFragment extends DialogFragment {
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Starts empty so the message still formats if the package lookup throws.
    String version = "";
    try {
      version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Our own package is always installed.
    }
    return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
      .setMessage(getString(R.string.message_version, version))
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }
}
