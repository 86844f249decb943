package com.galtetia.premium;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's tests: a fresh stub server per test, the app pointed at it, and the app's static
 * state put back as it was when its classes were first loaded (Robolectric keeps one class loader
 * for all tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMyApplication.class)
public abstract class AppTestBase {
    private static Map<Field, Object> sInitialStatics;

    protected StubServer server;
    protected AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        AppGlobal.Server_Api = server.baseUrl();
        AppGlobal.Server_App = server.baseUrl();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    /** A member on the stub server. */
    protected Account member(String email, String password, String name, String gender) throws Exception {
        return server.accounts.create(email, password, name, gender, "1995-05-05");
    }

    /** The manifest's launcher activity, started from the beginning. */
    protected SplashActivity startApp() {
        return driver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Starts the app with a saved token of the member, as after an earlier login, and steps until
     * the main screen is in front.
     */
    protected DemoActivity startLoggedIn(Account account) throws Exception {
        TokenHelper.Selected_TokenInfo = new TokenInfo(server.accounts.issueToken(account));
        TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
        TokenHelper.Selected_TokenInfo = null;
        return startAppUntil(DemoActivity.class);
    }

    /**
     * The started activity finishes; steps until the caller is in front again (the driver closes
     * the finished one and hands its result on, as the system does).
     */
    protected void assertReturnsTo(Activity caller, Activity started) {
        assertTrue(driver.waitFor(started::isFinishing));
        assertTrue(driver.waitFor(() -> driver.current == caller));
    }

    /** Starts the app and steps until an activity of the class is in front. */
    protected <T extends Activity> T startAppUntil(Class<T> activityClass) {
        startApp();
        return driver.waitForActivity(activityClass);
    }

    /**
     * Called by TestMyApplication before the app starts: the first time it notes the app's static
     * fields as their classes' initialisers left them; later it puts them back. androidx
     * FileProvider's roots, cached per process, are dropped too: each test has a new files dir (on
     * a device the dir stays).
     */
    static void resetStatics() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (sInitialStatics == null) {
            sInitialStatics = new HashMap<>();
            File app = new File(AppTestBase.class.getClassLoader().getResource("com/galtetia/premium/MyApplication.class").toURI());
            File root = app.getParentFile().getParentFile().getParentFile().getParentFile();
            collect(root, new File(root, "com/galtetia"));
            return;
        }
        for (Map.Entry<Field, Object> entry : sInitialStatics.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
            if (!Modifier.isFinal(entry.getKey().getModifiers())) {
                entry.getKey().set(null, value);
            }
        }
    }

    private static void collect(File root, File dir) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(root, file);
                continue;
            }
            String name = root.toURI().relativize(file.toURI()).getPath().replace('/', '.').replace(".class", "");
            if (!file.getName().endsWith(".class") || name.contains(".R$") || name.endsWith(".R")) {
                continue;
            }
            for (Field field : Class.forName(name, true, AppTestBase.class.getClassLoader()).getDeclaredFields()) {
                boolean container = Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType());
                if (Modifier.isStatic(field.getModifiers()) && (!Modifier.isFinal(field.getModifiers()) || container)) {
                    field.setAccessible(true);
                    sInitialStatics.put(field, field.get(null));
                }
            }
        }
    }
}
