/*
 * JUnit rule for the device paths. Before each test it makes the app see a completed Wi-Fi
 * connection with SSID "device" and gives every media source fixed media info. It copies a demo
 * log from the app assets into a fresh temp directory as the light file, then starts a
 * StandInDevice on the host named by the device.host system property. After each test it stops
 * that device.
 */
package com.nordatra.rd.uspectrum.mk350s;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import device.StandInDevice;

/**
 * What the phone and the bench give the device paths: a connected Wi-Fi, media for the beeps,
 * and the stand-in device (stubs/) on device.host, measuring a demo log as its light.
 */
public class DeviceRule extends ExternalResource {
	public StandInDevice device;
	/**
	 * Tests write result files into tables. card is only a path here; tests that need it create it
	 * themselves.
	 */
	public File light, tables, card;

	@Override
	protected void before() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setSSID("device");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Media info with a duration of 100 ms and no preparation delay, returned for any source,
		// so the beep players can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

		File dir = Files.createTempDirectory("bench").toFile();
		tables = new File(dir, "tables");
		tables.mkdirs();
		card = new File(dir, "card");
		light = new File(dir, "light.XLS");
		try (InputStream in = app.getAssets().open("ESPD2026_0102_120000.XLS")) {
			Files.copy(in, light.toPath());
		}
		device = new StandInDevice(light, tables, card);
		device.start(System.getProperty("device.host"));
	}

	@Override
	protected void after() {
		device.stop();
	}
}
