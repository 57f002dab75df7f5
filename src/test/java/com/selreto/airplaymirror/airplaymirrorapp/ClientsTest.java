/*
 * Robolectric tests of how clients appear: joining and dropping, the clock label that updates
 * every second, pinch zoom, and how LayoutImageRunnable fits and turns a video in its area. Each
 * test drives the activity through the test SDK's callbacks, or sets session fields and runs
 * layout tasks directly, then checks the views, the display areas and the list adapter.
 */
package com.selreto.airplaymirror.airplaymirrorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Clients on screen, their clock label and zoom; the layout's rules. */
public class ClientsTest extends ReceiverTest {
	@Test
	public void twoClientsJoinAndOneDrops() {
		ClientSession phone = join(1, "Phone");
		ClientSession tablet = join(2, "Tablet");
		int width = activity.contentView.getWidth();
		assertTrue(width > 0);
		assertEquals(2, activity.displayAreas.length);
		// Two sessions form a 2 × 1 grid, so the second area starts halfway across.
		assertEquals(width / 2, activity.displayAreas[1].x);
		assertEquals(2, activity.recyclerView.getCount());
		assertEquals("Tablet", ((android.widget.TextView) activity.recyclerView.getView(1, null, null)).getText());
		assertEquals(View.VISIBLE, activity.drawerLayout.getChildAt(1).getVisibility());
		assertEquals(View.GONE, activity.recyclerView.placeholderView.getVisibility());
		assertEquals("Tablet", tablet.titleView.getText().toString());
		assertEquals(View.VISIBLE, tablet.borderView.getVisibility());
		List<RectF> frames = new ArrayList<>();
		// A Canvas that records drawRect calls shows that the border draws exactly one rectangle.
		tablet.borderView.draw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				frames.add(rect);
			}
		});
		assertEquals(1, frames.size());

		send(() -> sdk.CBClientDrop(1));
		// Dropping an unknown id changes nothing, so one session remains.
		send(() -> sdk.CBClientDrop(99));
		assertEquals(1, MainActivity.sessions.size());
		assertNull(MainActivity.find(1));
		assertEquals(1, activity.displayAreas.length);
		// With one session left, it takes the whole width.
		assertEquals(width, activity.displayAreas[0].w);
		// The dropped session's video view is back to zero width.
		assertEquals(0, phone.textureView.getLayoutParams().width);
		assertEquals(View.INVISIBLE, phone.borderView.getVisibility());
		assertEquals(View.GONE, activity.drawerLayout.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, activity.recyclerView.placeholderView.getVisibility());

		// The freed slot's views serve the next client.
		assertEquals(phone.textureView, join(3, "Laptop").textureView);
	}

	@Test
	public void clockLabelShowsPositionThenDuration() throws InterruptedException {
		ClientSession s = join(1, "Phone");
		// 3725 s is 1 h 2 min 5 s, shown as 01:02:05; 5400 s shows as 01:30:00.
		s.position = 3725;
		awaitLabel(s, "Phone  [01:02:05]");
		s.duration = 5400;
		awaitLabel(s, "Phone  [01:02:05 - 01:30:00]");
	}

	/** The clock ticks every second on a timer thread: waits a few ticks for the label. */
	private void awaitLabel(ClientSession s, String label) throws InterruptedException {
		// Tries up to 40 times, 100 ms apart, for about four seconds in all, calling idle()
		// between tries.
		for (int i = 0; i < 40 && !label.equals(s.titleLabel.getText().toString()); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(label, s.titleLabel.getText().toString());
	}

	@Test
	public void pinchZoomsVideoAndDropResetsIt() {
		ClientSession s = join(1, "Phone");
		int slot = ((OverlayTag) s.textureView.getTag()).index;
		// The fingers spread from 200 to 700 pixels apart, which is 3.5 times as far, well above
		// the 1.5 checked; the scale still stays within 5.
		pinch(s.textureView, 200, 700);
		float zoomed = activity.videoTransformer.scales.get(slot);
		assertTrue(zoomed > 1.5f);
		float[] values = new float[9];
		s.textureView.getTransform(null).getValues(values);
		// values[0] is the matrix's x scale, which must match the stored scale.
		assertEquals(zoomed, values[0], 0.01f);

		send(() -> sdk.CBClientDrop(1));
		assertEquals(1.0f, activity.videoTransformer.scales.get(slot), 0f);
	}

	@Test
	public void layoutFitsVideoToItsAreaAndTurnsIt() {
		ClientSession s = join(1, "Phone");
		// A fixed 1000 × 500 area makes the expected numbers exact.
		activity.displayAreas = new MainActivity.DisplayArea[] {new MainActivity.DisplayArea(0, 0, 1000, 500)};
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) s.textureView.getLayoutParams();
		s.width = 1920;
		s.height = 800;
		new LayoutImageRunnable(activity, s, 1).run();
		// 1920 × 800 is wider than the area, so the width fills 1000 and the height is 800 × 1000
		// / 1920, truncated to 416, leaving (500 - 416) / 2 = 42 above it.
		assertEquals(1000, params.width);
		assertEquals(416, params.height);
		assertEquals(42, params.topMargin);

		s.width = 1080;
		s.height = 1920;
		new LayoutImageRunnable(activity, s, 1).run();
		// 1080 × 1920 is taller than the area, so the height fills 500 and the width is 1080 × 500
		// / 1920, truncated to 281.
		assertEquals(281, params.width);
		assertEquals(500, params.height);
		assertEquals(360, params.leftMargin);

		s.textureView.setSurfaceTexture(new SurfaceTexture(0));
		// A decoder built on a fresh SurfaceTexture lets the test set frameCounter; the layout
		// turns the view 90° at 1 and back to 0° at 4.
		s.videoDecoder = new VideoDecoder(activity, s.textureView, s, new byte[0], 1080, 1920, false);
		s.videoDecoder.frameCounter = 1;
		new LayoutImageRunnable(activity, s, 1).run();
		assertEquals(90f, s.textureView.getRotation(), 0f);
		s.videoDecoder.frameCounter = 4;
		new LayoutImageRunnable(activity, s, 1).run();
		assertEquals(0f, s.textureView.getRotation(), 0f);
		s.videoDecoder = null;
	}

	/** Two fingers spread from `from` to `to` pixels apart. */
	private static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 100, 100 + from));
		// The second finger goes down with its pointer index 1 shifted into the action's
		// pointer-index bits.
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 100 + from));
		// Five moves 20 ms apart widen the gap evenly, from 200 to 700 in steps of 100.
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(event(t + 20 * i, MotionEvent.ACTION_MOVE, 2, 100, 100 + from + (to - from) * i / 5));
	}

	private static MotionEvent event(long time, int action, int pointers, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 100;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The down time and event time are the same value. Meta state, buttons, device, edge
		// flags, source and flags are all 0, and the x and y precision are 1.
		return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
