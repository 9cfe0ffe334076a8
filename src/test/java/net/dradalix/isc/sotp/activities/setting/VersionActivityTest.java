/*
 * Tests that VersionActivity's check shows the right dialog for the versions a local OtpServer
 * lists. The cases are a newer version, a two-digit minor version, a deprecated entry, and the
 * up-to-date case, whose dialog depends on the constructor flag. Each test starts the server
 * itself and reads the text of the latest dialog.
 */
package net.dradalix.isc.sotp.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static net.dradalix.isc.sotp.activities.security.ServerFlowTest.idleUntil;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;

import api.ApiClient;
import api.VersionService;
import net.dradalix.isc.sotp.R;
import net.dradalix.isc.sotp.services.vo.VersionResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import retrofit2.Response;
import server.OtpServer;

/** The version check's dialogs against the server stand-in's version list. */
@RunWith(RobolectricTestRunner.class)
public class VersionActivityTest {
    private Activity host;
    private OtpServer server;

    @Before
    public void setUp() {
        // A bare Activity gives the check a context and a window for its dialogs.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Every test here starts a server, so server is set by the time this runs.
        server.stop();
    }

    private void startServer(String... versions) throws Exception {
        // The port comes from the app's API base URL so that the app's client reaches this server;
        // its log output is discarded.
        server = OtpServer.start(URI.create(host.getString(R.string.api_base_url)).getPort(),
                new PrintStream(OutputStream.nullOutputStream()), versions);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString();
    }

    private String checkVersion(String... versions) throws Exception {
        startServer(versions);
        new VersionActivity(host, true).checkVersion();
        // The check answers later, so the test idles until a dialog appears before reading its
        // text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return dialogText();
    }

    @Test
    public void newerVersionListed() throws Exception {
        assertEquals(host.getString(R.string.app_is_not_latest_version, "2.0"), checkVersion("1.9", "2.0"));
    }

    @Test
    public void twoDigitMinorVersionIsNewer() throws Exception {
        // "1.10" must count as newer than "1.9", so the parts have to compare as numbers; as plain
        // strings "1.10" would sort first.
        assertEquals(host.getString(R.string.app_is_not_latest_version, "1.10"), checkVersion("1.9", "1.10"));
    }

    @Test
    public void deprecatedVersion() throws Exception {
        // A ":DEPRECATED" mark on 1.9 gives the deprecated message even though 2.0 is also listed.
        assertEquals(host.getString(R.string.app_is_deprecated), checkVersion("1.9:DEPRECATED", "2.0"));
    }

    @Test
    public void latestShownOnlyWhenAsked() throws Exception {
        startServer("1.9");
        // The reply is fetched synchronously with execute() so that onResponse can be driven
        // directly, with null passed for the call.
        Response<VersionResponse> reply = ApiClient.getClient(host).create(VersionService.class)
                .fetchVersions("{\"deviceType\":\"0\"}").execute();
        // With true, an up-to-date reply raises no dialog; with false, the same reply shows
        // app_is_latest_version.
        new VersionActivity(host, true).onResponse(null, reply);
        assertNull(ShadowDialog.getLatestDialog());
        new VersionActivity(host, false).onResponse(null, reply);
        assertEquals(host.getString(R.string.app_is_latest_version), dialogText());
    }
}
