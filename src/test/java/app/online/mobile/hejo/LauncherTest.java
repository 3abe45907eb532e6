/*
 * Checks that the manifest declares exactly one MAIN/LAUNCHER activity in the app's package and
 * that it is Login. Login is then built from that same launcher intent and run through setup,
 * which must inflate the username, password and login button views.
 */
package app.online.mobile.hejo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherActivityOfTheManifestShowsTheLoginForm() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // A size of 1 fails both when Login loses its launcher filter and when another activity
        // gains one.
        assertEquals(1, found.size());
        assertEquals(Login.class.getName(), found.get(0).activityInfo.name);

        Login login = Robolectric.buildActivity(Login.class, main).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.loginBtn));
    }
}
