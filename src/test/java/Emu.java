import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM, through the MIDlet class
 * loader (the only one that serves the resource pack). Test code never names the game's classes:
 * it reaches them through cls, get and set, and drives the canvas with key events.
 */
public final class Emu {

	/** Exceptions that escaped a thread of the game or of the emulator. */
	public static final List<Throwable> uncaught = new ArrayList<Throwable>();
	// The class loader of the game last started; it stays usable after the game exits.
	private static ClassLoader loader;

	private Emu() {
	}

	/** Starts IonHawk with a file record store under target/emu-home; returns once it is current. */
	public static MIDlet start() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				synchronized (uncaught) {
					uncaught.add(e);
				}
				e.printStackTrace();
			}
		});
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", "-appcp", System.getProperty("midlet.classes"),
				"--propertiesjad", System.getProperty("midlet.jad"), "IonHawk"});
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("IonHawk")) {
				loader = m.getClass().getClassLoader();
				return m;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Ends the game as the platform would: destroyApp, then its threads are interrupted. */
	public static void stop() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		MIDletContext ctx = m == null ? null : MIDletBridge.getMIDletContext(m);
		if (ctx == null || ctx.isLauncher())
			return;
		MIDletThread.graceTerminationPeriod = 500;
		try {
			ctx.getMIDletAccess().destroyApp(true);
		} finally {
			MIDletBridge.destroyMIDletContext(ctx);
		}
	}

	/** Deletes the file record stores, so a test class starts from the pack's defaults. */
	public static void wipeStore() {
		File[] suites = Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] files = suites[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++)
				files[j].delete();
		}
	}

	public static Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	static Field field(String className, String name) throws Exception {
		Field f = cls(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	public static int getInt(String className, String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	public static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	/** Calls a static method of the game, e.g. call("GameState", "getString", 4). */
	public static Object call(String className, String name, Object... args) throws Exception {
		return invoke(cls(className), name, args);
	}

	/**
	 * Calls method name of the object target, or of the class target statically, through a method
	 * handle: plain reflection fails once it inflates a call made often (its generated accessor
	 * cannot be linked through the MIDlet class loader).
	 */
	public static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Class<?> k = target instanceof Class ? (Class<?>) target : target.getClass(); k != null; k = k.getSuperclass()) {
			java.lang.reflect.Method[] methods = k.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++)
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(methods[i]);
					try {
						return (target instanceof Class ? h : h.bindTo(target)).invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new AssertionError(t);
					}
				}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until every event queued so far (keys, repaints) has been handled. */
	public static void sync() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		Display.getDisplay(m).callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		long end = System.currentTimeMillis() + 10000;
		synchronized (done) {
			while (!ran[0] && MIDletBridge.getCurrentMIDlet() == m) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the event thread did not answer");
				done.wait(20);
			}
		}
		synchronized (uncaught) {
			if (!uncaught.isEmpty())
				throw new AssertionError("the game threw " + uncaught.get(0), uncaught.get(0));
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	public static void press(int code) throws Exception {
		display().keyPressed(code);
		sync();
	}

	public static void release(int code) throws Exception {
		display().keyReleased(code);
		sync();
	}

	/** Waits until GameState.frameTick has advanced by n (menu, text and level frames count it). */
	public static void frames(int n) throws Exception {
		int target = getInt("GameState", "frameTick") + n;
		long end = System.currentTimeMillis() + 20000 + n * 200L;
		while (getInt("GameState", "frameTick") < target) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game stopped at frame " + getInt("GameState", "frameTick"));
			Thread.sleep(5);
		}
	}

	/**
	 * Presses a key for two frames, so the game's once-a-frame poll sees it (a press and release
	 * in one frame count as a release), then releases it. Key codes: -1 up, -2 down, -3 left,
	 * -4 right, -5 select, -6/-7 soft keys, 48..57 digits, 42 *, 35 #.
	 */
	public static void tap(int code) throws Exception {
		press(code);
		frames(2);
		release(code);
		frames(1);
	}

	/** Waits until a condition on the game's state holds. */
	public static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	public interface Check {
		boolean holds() throws Exception;
	}
}
