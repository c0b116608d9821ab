package a.b.k;

import android.app.Activity;

/**
 * Stand-in for the obfuscated AppCompat activity that HorseActivity extends; the activity uses only
 * framework Activity members, so a plain Activity serves.
 */
public class l extends Activity {
}
