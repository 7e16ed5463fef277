/*
 * Hosts a preference screen from R.xml.preferences. It broadcasts CURRENCYSYMBOLUPDATED whenever
 * the "CurrencySymbol" preference is changed, so screens that show amounts can refresh.
 */
package net.gallelix.managecreditcardinstantly;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import net.gallelix.creditcardmanager.R;

/** The currency symbol that amounts show, under "CurrencySymbol". */
public class SettingsActivity extends AppCompatActivity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only on first creation: after a recreation the fragment manager restores the fragment, and
    // adding another would stack a duplicate.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
  }

  public static class SettingsFragment extends PreferenceFragment {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
      findPreference("CurrencySymbol").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          getActivity().sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED"));
          // Returning true accepts the change, so the preference saves the new value.
          return true;
        }
      });
    }
  }
}
