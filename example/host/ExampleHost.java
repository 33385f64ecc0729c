package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import contacts.ContactsProvider;
import cordova.plugin.fetchcontact.GetContacts;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example host: does Cordova's and Android's part for the plugin, under Robolectric. It boots
 * Cordova's own classes on an activity with the feature that plugin.xml declares, opens the bridge
 * and calls the plugin's actions as cordova.js does, and plays the device (the contacts stand-in in
 * stubs/, the user's grant, the started service). Run it with
 * mvn test -Dtest=ExampleHost -Dcontacts=stubs/contacts.txt
 * The tests boot the plugin through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost{

	public AppCompatActivity activity;
	public CordovaInterfaceImpl cordova;
	public CordovaWebViewImpl webView;
	private ExposedJsApi jsApi;
	private int bridgeSecret;
	private int callbackId;

	/** Boots Cordova on the activity, as an app's CordovaActivity does, and opens the bridge. */
	public void boot(AppCompatActivity activity) throws Exception{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		config.getPreferences().set("ResolveServiceWorkerRequests", false);

		this.activity = activity;
		cordova = new CordovaInterfaceImpl(activity);
		SystemWebViewEngine engine = new SystemWebViewEngine(activity, config.getPreferences());
		webView = new CordovaWebViewImpl(engine);
		webView.init(cordova, config.getPluginEntries(), config.getPreferences());
		cordova.onCordovaInit(webView.getPluginManager());

		// cordova.js opens the bridge with prompt("", "gap_init:0") and keeps the secret it gets back.
		WebView view = (WebView) engine.getView();
		jsApi = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
		JsPromptResult prompt = new JsPromptResult(result -> {});
		view.getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
		bridgeSecret = Integer.parseInt(prompt.getStringResult());
	}

	/** cordova.exec(ok, fail, "FetchContacts", action, []): returns Cordova's encoded reply. */
	public String exec(String action) throws Exception{
		return jsApi.exec(bridgeSecret, "FetchContacts", action, "FetchContacts" + callbackId++, "[]");
	}

	/** The user grants READ_CONTACTS in the dialog that requestPermission opened. */
	public void grantReadContacts() throws Exception{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	/** Android creates the service that start asked for and delivers the start to it. */
	public ServiceController<GetContacts> runStartedService(){
		Intent started = shadowOf(activity).getNextStartedService();
		return Robolectric.buildService(GetContacts.class, started).create().startCommand(0, 1);
	}

	/** Waits for the service's background task, then runs what it posts back to the main thread. */
	public void finishTasks() throws Exception{
		FutureTask<Void> drained = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the app reads with NativeStorage.getItem("contacts", ...). */
	public String storedContacts(){
		return RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("contacts", null);
	}

	@Test
	public void run() throws Exception{
		boot(Robolectric.buildActivity(AppCompatActivity.class).get());
		for(String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))){
			String[] contact = line.split(",", 2);
			if(contact.length == 2){
				ContactsProvider.add(activity.getContentResolver(), contact[0].isEmpty() ? null : contact[0],
						contact[1].trim().isEmpty() ? new String[0] : new String[]{contact[1].trim()});
			}
		}

		System.out.println("hasPermission: " + exec("hasPermission"));
		System.out.println("requestPermission: " + exec("requestPermission"));
		grantReadContacts();
		System.out.println("hasPermission after the grant: " + exec("hasPermission"));
		System.out.println("start: " + exec("start"));
		runStartedService();
		System.out.println("start again: " + exec("start"));
		finishTasks();
		System.out.println("NativeStorage contacts: " + storedContacts());
		System.out.println("service stopped itself: " + (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null));
		System.out.println("stop: " + exec("stop"));
		System.out.println("unknownAction: " + exec("unknownAction"));
	}
}
