/*
 * Checks three things: the analytics advice woven into app code (read from log lines under the
 * "Meldelio" tag through Robolectric's ShadowLog), the TIFF-to-PNG conversion done by
 * CheckImage_Fragment, and BranchesOverlay's markers, midpoint and tap dispatch on a MapView.
 * chequeTiff builds the encoded cheque that the fragment converts. PinTarget receives the
 * overlay's reflective callback, and branch() builds its data. The map test lays the view out at a
 * fixed size so that centring on a marker puts it under the tapped point.
 */
package com.sybase.base.rules;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.meldelio.model.fragment.support.v4.EBaseFragment;
import com.meldelio.model.fragment.support.v4.EBaseListFragment;
import com.sybase.base.AppTest;
import com.sybase.base.R;
import com.sybase.base.activities.Info_Screen;
import com.sybase.base.activities.InternalTab_Screen;
import com.sybase.base.beans.BranchLocation;
import com.sybase.base.beans.CheckImage;
import com.sybase.base.common.BranchesOverlay;
import com.sybase.base.common.Util;
import com.sybase.base.fragments.CheckImage_Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app running against the stand-ins of outside code: analytics weaving and parents, TIFF decoder, branch map. */
public class StandInsTest extends AppTest {

	private static List<String> analyticsEvents() {
		List<String> events = new ArrayList<String>();
		// ShadowLog keeps the log lines written during the test; each message is a fully qualified
		// method name.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Meldelio")) {
			events.add(item.msg);
		}
		return events;
	}

	@Test
	public void wovenAdviceReportsAppMethodsButNotLifecycleCallbacks() {
		// A plain static helper call must log its own name.
		Util.escapeHtml("a < b");
		assertTrue(analyticsEvents().contains("com.sybase.base.common.Util.escapeHtml"));

		launch(Info_Screen.class, new Intent());
		List<String> events = analyticsEvents();
		// The event list is printed on failure.
		assertTrue(events.toString(), events.contains("com.sybase.base.activities.Info_Screen.rootFragment"));
		// Fragment_Screen.onCreate must be absent from the woven events.
		assertFalse(events.contains("com.sybase.base.activities.Fragment_Screen.onCreate"));
	}

	@Test
	public void screensAndFragmentsGetTheAnalyticsParentsAndReportTheirLifecycle() {
		InternalTab_Screen tabs = signIn(0, "alice", "Sunny#Day42");
		// After sign-in the shown fragment is an EBaseFragment; dismissing it must lead to the
		// EBaseListFragment of the accounts.
		assertTrue(currentFragment(tabs) instanceof EBaseFragment); // the Fast Balance offer
		click(tabs, R.id.notNowBtn);
		// The list arrives later, hence the polling wait.
		waitFor("the accounts list", () -> currentFragment(tabs) instanceof EBaseListFragment);
		List<String> events = analyticsEvents();
		// Activity callbacks (onCreate, onResume) and fragment callbacks (onCreateFragment,
		// onCreateView) must all appear under the package prefix.
		for (String event : new String[] { "activities.MainMenu_Screen.onCreate", "activities.MainMenu_Screen.onResume",
				"activities.InternalTab_Screen.onResume", "fragments.Account_Balance_Fragment.onCreateFragment",
				"fragments.FastBalance_Splash_Fragment.onCreateView" })
			assertTrue(event, events.contains("com.sybase.base." + event));
	}

	/** A cheque image as bank scanners send it: bilevel TIFF, CCITT Group 4, little-endian, Base64 with line breaks. */
	private static String chequeTiff(BufferedImage img) throws Exception {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		// Takes the first TIFF writer ImageIO offers.
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			IIOMetadata stream = w.getDefaultStreamMetadata(null);
			IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName());
			// The ByteOrder node in the native stream metadata makes the writer produce
			// little-endian TIFF.
			IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
			order.setAttribute("value", ByteOrder.LITTLE_ENDIAN.toString());
			root.appendChild(order);
			stream.mergeTree(stream.getNativeMetadataFormatName(), root);
			w.setOutput(out);
			ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// "CCITT T.6" is the Group 4 setting, which needs a bilevel image.
			p.setCompressionType("CCITT T.6");
			w.write(stream, new IIOImage(img, null, null), p);
		}
		// The MIME encoder wraps lines, giving the line breaks the javadoc describes.
		return Base64.getMimeEncoder().encodeToString(tiff.toByteArray());
	}

	@Test
	public void checkImageScreenShowsATiffChequeAsPng() throws Exception {
		// TYPE_BYTE_BINARY holds one bit per pixel, as Group 4 compression requires.
		BufferedImage cheque = new BufferedImage(240, 100, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = cheque.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 100);
		g.setColor(Color.BLACK);
		// The black block spans x 20 to 79 and y 10 to 39, so pixel (50,20) is black and (150,70)
		// is white.
		g.fillRect(20, 10, 60, 30);
		g.dispose();
		String front = chequeTiff(cheque);
		assertTrue(front.startsWith("SUkqA"));
		CheckImage image = new CheckImage();
		image.frontImage = front;
		image.backImage = "iVBORw0KGgo=";
		// The fragment takes its image from this static field.
		CheckImage_Fragment.checkImage = image;

		Info_Screen host = launch(Info_Screen.class, new Intent());
		// idle lets the fragment transaction and its conversion run before the checks.
		host.replaceFragment(new CheckImage_Fragment());
		idle();
		assertTrue(currentFragment(host) instanceof CheckImage_Fragment);

		// The fragment replaced frontImage with PNG Base64 in place; reading it back at 240 by 100
		// with the same pixels shows that the conversion kept the picture.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.frontImage)));
		assertEquals(240, png.getWidth());
		assertEquals(100, png.getHeight());
		assertEquals(0xFF000000, png.getRGB(50, 20));
		assertEquals(0xFFFFFFFF, png.getRGB(150, 70));
		// The back image, already in this form, is left unchanged.
		assertEquals("iVBORw0KGgo=", image.backImage);
		WebView web = (WebView) host.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		// The WebView must have been given the converted front image inside a base64 data URI.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("base64," + image.frontImage + "'"));
	}

	/** Stands in for the screen whose onBranchClicked(OverlayItem, BranchLocation) the overlay calls by reflection. */
	public static class PinTarget {
		/**
		 * Set only when the overlay calls onBranchClicked, so both stay null until a marker is
		 * tapped.
		 */
		OverlayItem item;
		BranchLocation branch;

		public void onBranchClicked(OverlayItem item, BranchLocation branch) {
			this.item = item;
			this.branch = branch;
		}
	}

	/**
	 * Coordinates are kept as decimal-degree strings, as BranchLocation holds them.
	 */
	private static BranchLocation branch(String title, String lat, String lon) {
		BranchLocation b = new BranchLocation();
		b.title = title;
		b.lat = lat;
		b.lon = lon;
		return b;
	}

	/**
	 * DOWN and UP at one point 50 ms apart form a tap, not a drag.
	 */
	private static void tap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void branchMarkersOnTheMapAndATapOnOneReachesItsBranch() throws Exception {
		Info_Screen host = launch(Info_Screen.class, new Intent());
		PinTarget target = new PinTarget();
		BranchesOverlay overlay = new BranchesOverlay(host.getResources().getDrawable(R.drawable.ic_map_marker),
				PinTarget.class.getMethod("onBranchClicked", OverlayItem.class, BranchLocation.class), target, host);
		BranchLocation main = branch("Main Street", "40.7128", "-74.0060");
		BranchLocation park = branch("Park Avenue", "40.7218", "-73.9960");
		overlay.addBranchLocation(main);
		overlay.addBranchLocation(park);
		// populateOverlay must run after the adds and before size and getItem.
		overlay.populateOverlay();
		assertEquals(2, overlay.size());
		assertEquals("Park Avenue", overlay.getItem(1).getTitle());
		// 40.7218 degrees is 40721800 micro-degrees, with a tolerance of 1 for rounding.
		assertEquals(40721800, overlay.getItem(1).getPoint().getLatitudeE6(), 1);
		assertEquals(-73996000, overlay.getItem(1).getPoint().getLongitudeE6(), 1);
		GeoPoint mid = overlay.getMidPoint();
		// Each value is the mean of the two branches: (40712800 + 40721800) / 2 = 40717300 and
		// (-74006000 + -73996000) / 2 = -74001000.
		assertEquals(40717300, mid.getLatitudeE6(), 1);
		assertEquals(-74001000, mid.getLongitudeE6(), 1);

		MapView map = new MapView(host, host.getString(R.string.mapApiKey));
		map.getOverlays().add(overlay);
		// Measured and laid out at 480 by 800, so (240,400) is the centre of the map.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		map.getController().setZoom(15);

		// Centring on a marker puts it under the centre tap, which must reach that marker's branch
		// and item.
		map.getController().animateTo(overlay.getItem(1).getPoint());
		tap(map, 240, 400);
		assertSame(park, target.branch);
		assertSame(overlay.getItem(1), target.item);

		map.getController().animateTo(overlay.getItem(0).getPoint());
		tap(map, 240, 400);
		assertSame(main, target.branch);

		target.branch = null;
		// A tap near the corner lies away from both markers at zoom 15, so the callback must not
		// run.
		tap(map, 10, 790);
		assertNull(target.branch);
	}
}
