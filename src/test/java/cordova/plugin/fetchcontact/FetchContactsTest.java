/*
 * Tests drive the FetchContacts plugin through ExampleHost, which boots Cordova on a fresh
 * activity before each test, and READ_CONTACTS is then granted, so a test runs with the permission
 * unless it denies it. Actions go through the bridge's exec, and each trimmed reply is compared to
 * an exact string. Service tests keep the order start, runStartedService, finishTasks: start only
 * queues an intent, the host then creates the service and delivers it, and finishTasks waits for
 * its background task and runs what it posts to the main thread. ContactsProvider.add assigns ids
 * 1, 2, 3… in the order contacts are added.
 */
package cordova.plugin.fetchcontact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import contacts.ContactsProvider;
import host.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Each action of the plugin and the service's fetch, called as cordova.exec calls it, through Cordova's own classes. */
@RunWith(RobolectricTestRunner.class)
public class FetchContactsTest{

	/**
	 * JUnit builds a new instance for each test, so every test gets its own host and a freshly
	 * booted provider.
	 */
	private final ExampleHost host = new ExampleHost();
	/**
	 * Grants, denials and stopped services are checked through the application's shadow, while
	 * started services and permission requests are recorded on the activity's shadow.
	 */
	private final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void boot() throws Exception{
		host.boot(Robolectric.buildActivity(AppCompatActivity.class).get());
		android.grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	/** The reply without Cordova's length and callback id: status, then the message. */
	private String exec(String action) throws Exception{
		// The leading digits and the third token are dropped, so "<length> S01 FetchContacts0
		// {...}" becomes "S01 {...}".
		return host.exec(action).replaceFirst("^\\d+ (\\S+) \\S+ ", "$1 ");
	}

	/**
	 * The replies are compared exactly, so these must match the plugin's text character for
	 * character, spelling included.
	 */
	private static final String STARTED = "S01 {\"Started\":true,\"Status\":\"Service has been started.\"}";
	private static final String RUNING = "S01 {\"Runing\":true,\"Status\":\"Service is already up and runing.\"}";
	private static final String STOPED = "S01 {\"Stoped\":true,\"Status\":\"Service has been stoped.\"}";
	private static final String ERROR = "F09 {\"Error\":true,\"Status\":\"Failed to start service. Please try again.\"}";

	@Test
	public void hasPermissionAnswersWhetherReadContactsIsGranted() throws Exception{
		android.denyPermissions(Manifest.permission.READ_CONTACTS);
		assertEquals("S01 {\"Permission\":false,\"Status\":\"Permission has not been granted.\"}", exec("hasPermission"));
		android.grantPermissions(Manifest.permission.READ_CONTACTS);
		assertEquals("S01 {\"Permission\":true,\"Status\":\"Permission has granted.\"}", exec("hasPermission"));
	}

	@Test
	public void requestPermissionAsksAndroidForReadContacts() throws Exception{
		// The reply comes back at once, before any grant; the request itself is only recorded on
		// the activity.
		assertEquals("S01 {\"Requested\":true,\"Status\":\"Permission has been requested.\"}", exec("requestPermission"));
		assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
				shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void startAnswersRuningOnlyWhileTheServiceRuns() throws Exception{
		ContactsProvider.add(host.activity.getContentResolver(), "Adam", "555 0100");
		assertEquals(STARTED, exec("start"));
		host.runStartedService();
		// runStartedService consumed the first start intent, so a null next intent means this
		// second start queued nothing.
		assertEquals(RUNING, exec("start"));
		assertNull(shadowOf(host.activity).getNextStartedService());

		host.finishTasks();
		// Once the fetch has finished and the service has stopped itself, start is accepted again
		// and queues a fresh intent.
		assertEquals(STARTED, exec("start"));
		assertEquals(GetContacts.class.getName(), shadowOf(host.activity).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Stands in for Android refusing the start, so the plugin's catch path can be reached.
	 */
	public static class RefusingActivity extends AppCompatActivity{
		@Override
		public ComponentName startService(Intent service){
			throw new IllegalStateException("Not allowed to start service");
		}
	}

	@Test
	public void startAnswersAnErrorWithoutReadContactsOrWhenAndroidRefuses() throws Exception{
		android.denyPermissions(Manifest.permission.READ_CONTACTS);
		assertEquals(ERROR, exec("start"));
		assertNull(shadowOf(host.activity).getNextStartedService());

		android.grantPermissions(Manifest.permission.READ_CONTACTS);
		// Booting again replaces the host's activity, webView and bridge; READ_CONTACTS is
		// granted, so only the refusal can cause the error.
		host.boot(Robolectric.buildActivity(RefusingActivity.class).get());
		assertEquals(ERROR, exec("start"));
	}

	@Test
	public void fetchStoresTheContactsWithAPhoneSortedByNameThenStops() throws Exception{
		ContentResolver contacts = host.activity.getContentResolver();
		// Zoe gets id 1, the unnamed contact 2, Nora 3 and Adam 4; Nora has no phone and is left
		// out, the unnamed one takes its number as name, only Zoe's first number is kept with
		// spaces removed while the hyphen stays, and "+" sorts before letters.
		ContactsProvider.add(contacts, "Zoe", "+44 20 7946 0018", "+44 20 7946 0099");
		ContactsProvider.add(contacts, null, "+1 555 0199");
		ContactsProvider.add(contacts, "Nora");
		ContactsProvider.add(contacts, "Adam", "555-0100");
		exec("start");
		host.runStartedService();
		host.finishTasks();

		assertEquals("[" + contact(2, "+15550199", "+15550199") + "," + contact(4, "Adam", "555-0100") + ","
				+ contact(1, "Zoe", "+442079460018") + "]", host.storedContacts());
		assertEquals(GetContacts.class.getName(), android.getNextStoppedService().getComponent().getClassName());

		// Android recreates the sticky service with a null intent; the stored contacts stay out of the log.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		Robolectric.buildService(GetContacts.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
		host.finishTasks();
		System.setOut(out);
		// The printed text is the failure message, so a failing run shows what leaked.
		assertFalse(printed.toString(), printed.toString().contains("Zoe"));
		assertEquals(GetContacts.class.getName(), android.getNextStoppedService().getComponent().getClassName());
	}

	private static String contact(int id, String name, String number){
		// JSONObject writes "/" as "\/", so the photo URI appears with escaped slashes and the id
		// is quoted as a string.
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"mobileNumber\":\"" + number
				+ "\",\"photoURI\":\"content:\\/\\/com.android.contacts\\/contacts\\/" + id + "\\/photo\"}";
	}

	@Test
	public void fetchWithNoContactsWritesNothingAndStops() throws Exception{
		exec("start");
		host.runStartedService();
		host.finishTasks();

		assertNull(host.storedContacts());
		assertEquals(GetContacts.class.getName(), android.getNextStoppedService().getComponent().getClassName());
		assertEquals(STARTED, exec("start"));
	}

	@Test
	public void stopStopsOnlyTheServiceThisPluginStarted() throws Exception{
		// With nothing started, stop still answers STOPED but stops no service.
		assertEquals(STOPED, exec("stop"));
		assertNull(android.getNextStoppedService());

		exec("start");
		assertEquals(STOPED, exec("stop"));
		assertEquals(GetContacts.class.getName(), android.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void anUnknownActionIsInvalid() throws Exception{
		// The "s" prefix marks a string message in Cordova's encoding.
		assertEquals("F07 sInvalid action", exec("fetch"));
	}

	@Test
	public void everyActionIsNotSupportedOnARelease1() throws Exception{
		ShadowBuild.setVersionRelease("1.6");
		// The "n" prefix marks a numeric message.
		assertEquals("F09 n5", exec("start"));
		assertNull(shadowOf(host.activity).getNextStartedService());
	}

	@Test
	public void destroyingThePluginStopsTheService() throws Exception{
		exec("start");
		// handleDestroy reaches the plugin's destroy hook, which stops the service that start
		// launched.
		host.webView.handleDestroy();
		assertEquals(GetContacts.class.getName(), android.getNextStoppedService().getComponent().getClassName());
	}
}
