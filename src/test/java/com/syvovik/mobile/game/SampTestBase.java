/*
 * Base for the SAMP tests. It resets NativeClient before each test, launches SAMP through
 * Robolectric's full activity setup, and invokes private methods by name to play JNI callbacks. It
 * also reads private fields and drives the main looper. The config registers both NativeClient
 * shadows and instruments the game package, which Robolectric needs before shadows apply to the
 * app's own classes.
 */
package com.syvovik.mobile.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Launches SAMP as Android does, with the native client played by NativeClient. The native
 * client's calls into SAMP are made by reflection on its private methods, as JNI makes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NativeClient.class, NativeClient.Dialog.class }, instrumentedPackages = "com.syvovik.mobile.game")
public abstract class SampTestBase {
	protected SAMP samp;

	@Before
	public void resetNativeClient() {
		NativeClient.reset();
	}

	protected SAMP launch() {
		// setup runs create, start and resume and makes the activity visible; idle then runs the
		// work posted during startup.
		samp = Robolectric.buildActivity(SAMP.class).setup().get();
		idle();
		return samp;
	}

	/** A call from the native client into SAMP. */
	protected Object jni(String method, Object... args) {
		// Idling after the call finishes the UI work it posted before the test asserts anything.
		Object result = call(samp, method, args);
		idle();
		return result;
	}

	// Matches by name and argument count only, searching from the runtime class upward. invoke
	// unboxes the arguments, so Integer 2 reaches an int parameter. An exception thrown by the
	// target is rethrown as the cause.
	protected static Object call(Object target, String name, Object... args) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
				method.setAccessible(true);
				try {
					return method.invoke(target, args);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				} catch (InvocationTargetException e) {
					throw new AssertionError(e.getCause());
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object target, String name) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	protected <T extends View> T view(int id) {
		return samp.findViewById(id);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass frame by frame, so chained animations run as on a device. */
	protected static void advance(long millis) {
		// Time passes in 16 ms steps, rounded up: 100 ms runs seven steps, 112 ms in all.
		for (long passed = 0; passed < millis; passed += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	protected static void touch(View view, int action, float x, float y) {
		// Builds a single-pointer event at the given view coordinates and recycles it once
		// dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
