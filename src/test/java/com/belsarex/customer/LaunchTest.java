/*
 * Launches the unregistered app through Host, waits up to ten seconds for the connected icon, then
 * renders the whole window into target/screen.png and prints the visible texts before checking the
 * first registration screen. The print walk goes depth first through the view tree and stops at
 * any branch that is not shown. The asserts expect the name field, the Send button and the
 * connected icon on screen, and the no-network icon gone.
 */
package com.belsarex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as a launcher would, runs the services it starts, saves
 * target/screen.png and prints the texts on screen. Run it with mvn test -Dtest=LaunchTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void launchShowsRegisterScreenAndConnects() throws Exception {
		MainActivity activity = host.launch().get();
		final View connected = activity.findViewById(R.id.imageView03);
		// The result of waitFor is ignored: the screenshot and the printout are still made after a
		// timeout, and the isShown assert on the same icon below reports the failure.
		host.waitFor(() -> connected.getVisibility() == View.VISIBLE, 10000);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the size the decor view was laid out at; native graphics mode makes
		// draw paint real pixels into it, so the PNG shows the screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("On screen:");
		print(screen);

		EditText name = activity.findViewById(R.id.et_name);
		Button send = activity.findViewById(R.id.bt_send_name);
		assertTrue(name.isShown());
		assertTrue(send.isShown());
		assertEquals("Send", send.getText().toString());
		assertTrue(connected.isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.imageView02).getVisibility());
	}

	private static void print(View view) {
		// isShown is false when this view or any ancestor is hidden, so returning here skips the
		// whole hidden subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// The hint is added only when the text is empty and a hint exists, so an empty name
			// field prints as "" followed by its hint.
			System.out.println("  " + view.getClass().getSimpleName() + ": \"" + tv.getText() + "\""
					+ (tv.getText().length() == 0 && tv.getHint() != null ? " (hint \"" + tv.getHint() + "\")" : ""));
		} else if (view.getId() == R.id.imageView03) {
			System.out.println("  connected icon");
		} else if (view.getId() == R.id.imageView02) {
			System.out.println("  no-network icon");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
