package testsupport;

import app.menu.MainGame;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A GL context for tests: one 800x480 desktop window (run the tests under xvfb-run), opened on
 * first use and kept for the whole test run. call() runs code on its render thread.
 */
public final class GlWindow {
    public static final int WIDTH = 800, HEIGHT = 480;
    private static Thread thread;

    private GlWindow() {
    }

    public static synchronized void start() throws InterruptedException {
        // The window opens once per JVM; synchronized keeps concurrent callers from opening two.
        if (thread != null) {
            return;
        }
        final CountDownLatch created = new CountDownLatch(1);
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(WIDTH, HEIGHT);
        config.setResizable(false);
        config.disableAudio(true);
        // the game's preferences (progress, settings) go to a folder of this run, not the user's home
        config.setPreferencesConfig(System.getProperty("java.io.tmpdir") + "/glwindow-prefs-" + ProcessHandle.current().pid(), Files.FileType.Absolute);
        // The Lwjgl3Application constructor runs the render loop until exit, so it needs its own
        // thread.
        thread = new Thread(() -> new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                // The latch opens only once the GL context exists.
                created.countDown();
            }
        }, config), "gl-window");
        // As a daemon thread, the window cannot keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        if (!created.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no GL window came up (is a display set? run under xvfb-run -a)");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Gdx.app.exit();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                // leaving anyway
            }
        }));
    }

    /** Runs task on the render thread (between frames) and returns its result or rethrows its failure. */
    public static <T> T call(Callable<T> task) throws Exception {
        // Never call this from the render thread: the task would wait for a frame that the waiting
        // thread blocks, until the 60 s timeout.
        start();
        FutureTask<T> future = new FutureTask<T>(task);
        Gdx.app.postRunnable(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Failures are unwrapped so that assertion errors, which are Errors, reach JUnit as
            // they are.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /** A new game with no saved progress or settings, created; call it on the render thread. */
    public static MainGame newGame() {
        // Both preference files are cleared and flushed so that a new game starts with no state
        // written earlier.
        Gdx.app.getPreferences("smotorState").clear();
        Gdx.app.getPreferences("smotorState").flush();
        Gdx.app.getPreferences("smotorSetting").clear();
        Gdx.app.getPreferences("smotorSetting").flush();
        MainGame game = new MainGame("mxmotocross", null);
        game.create();
        return game;
    }
}
