/*
 * Robolectric tests that each help and FAQ screen loads its PDF asset into the PDFView without
 * sending the user to another screen. The session screens are checked first, then the public ones
 * once the session is cleared. The about screens are checked for their text views. The about test
 * also starts a local OtpServer on the port of the app's API base URL, so clicking the version
 * button gets a reply and raises a dialog.
 */
package net.dradalix.isc.sotp.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;

import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.manager.SessionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import server.OtpServer;
import token.SeedToken;

/** The help and FAQ PDFs, and both about screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the about test and null otherwise, which is why tearDown checks it before
     * stopping.
     */
    private OtpServer server;

    @Before
    public void setUp() {
        // A session is set before each test so the session-only screens stay put; shownPdf fails
        // if a screen starts another activity instead.
        SessionManager.getInstance().setSession(new SeedToken());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The text the screen's PDF view shows; the screen must not send the user elsewhere (to log in). */
    private static String shownPdf(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return ((PDFView) activity.findViewById(R.id.pdfView)).getShownText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void helpScreensShowTheirPdf() {
        // Each expected string is the asset name with its page count, then the first text line
        // found in the PDF, the form the PDFView builds.
        String help = "help.pdf (1 page)\nSecurity - Installation and user guide";
        String faq = "FAQ.pdf (1 page)\nSecurity - Frequently asked questions";
        assertEquals(help, shownPdf(GuidanceActivity.class));
        assertEquals(faq, shownPdf(FaqActivity.class));
        // With the session cleared, only the public screens are checked, and they must show the
        // same two PDFs.
        SessionManager.getInstance().clearSession();
        assertEquals(help, shownPdf(PublicGuidanceActivity.class));
        assertEquals(faq, shownPdf(PublicFaqActivity.class));
    }

    @Test
    public void aboutShowsTextsAndChecksVersion() throws Exception {
        // The server's log output goes to a null stream, and "1.9" is the only version it lists.
        server = OtpServer.start(URI.create(app.getString(R.string.api_base_url)).getPort(),
                new PrintStream(OutputStream.nullOutputStream()), "1.9");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_version), text(about, R.id.version));
        assertEquals(app.getString(R.string.about_release_date), text(about, R.id.release_date));
        assertEquals(app.getString(R.string.about_copyright), text(about, R.id.corporation));
        // The button starts VersionActivity's check (its dialogs: VersionActivityTest).
        assertNull(ShadowDialog.getLatestDialog());
        // Since no dialog existed before this click, the dialog awaited below must come from it.
        about.findViewById(R.id.version_btn).performClick();
        // The check's reply arrives later, so the test idles until a dialog appears rather than
        // asserting at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void olderAboutShowsVersion() {
        // The fully qualified name picks the AboutActivity of the activities package, a different
        // class from the one in this package; its version text sits in R.id.about_version.
        Activity about = Robolectric.buildActivity(net.dradalix.isc.sotp.activities.AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_version), text(about, R.id.about_version));
    }
}
