/*
 * Drives one boot from start to finish under Robolectric. It serves a Cnd and delivers
 * BOOT_COMPLETED so the manifest-registered receiver asks for CneApp to be started. Robolectric
 * only records that request, so the test builds the service from the recorded intent. It then
 * blocks until cnd has seen each of four initial reports, prints whether cnd holds the callback
 * and how many death links it has, and prints the service's dump text.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qualcomm.qti.cne.CneApp;

import cnd.Cnd;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/*
 * The example: plays the host's part of a boot and no more. It starts the cnd stand-in, sends
 * BOOT_COMPLETED (CneAppReceiver gets it through its manifest entry), creates the service the
 * receiver started, as Android would, waits for the connection and prints what cnd received
 * through the service's dump. Run it with: mvn -q test -Dtest=BootExample
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {
    @Test
    public void boot() throws Exception {
        Cnd cnd = new Cnd();
        // Served before the service is created, so it is already listening when CneApp connects
        // during create.
        cnd.serve();

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper; idling it runs the receiver so its
        // start request gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("The boot broadcast started " + started.getComponent());
        // Building and creating the service from the recorded intent plays the system's part,
        // which Robolectric leaves undone.
        CneApp service = Robolectric.buildService(CneApp.class, started).create().get();

        // Each await gives up after 10000 ms and its result is ignored, so a missing report shows
        // only in the printed output, not as a failure.
        cnd.await("notifyIMSProfileOverrideSetting", 1, 10000);
        cnd.await("sendWifiP2pInfo", 1, 10000);
        cnd.await("sendWwanStatus", 1, 10000);
        cnd.await("sendWifiStatus_1_1", 1, 10000);
        System.out.println("Connected: cnd holds the service's callback: " + (cnd.callback() != null)
                + ", death links: " + cnd.deathLinks());

        StringWriter out = new StringWriter();
        // Service.dump is protected, so it is called by reflection with a writer that collects the
        // text.
        ReflectionHelpers.callInstanceMethod(service, "dump",
                ClassParameter.from(FileDescriptor.class, null),
                ClassParameter.from(PrintWriter.class, new PrintWriter(out, true)),
                ClassParameter.from(String[].class, new String[0]));
        System.out.println("dumpsys CneApp:");
        System.out.print(out);
    }
}
