/*
 * Registered as an early-startup hook. It looks up the *IT class files in its own bundle, turns
 * each path into a class name and loads it, then queues a single JUnit run over all of them on the
 * display thread. The summary is printed and written, and closing the workbench is queued after
 * the run.
 */
package jp.ac.valvivex.cs.se.fl.player;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;

/**
 * Runs the *IT classes of the test fragment in the running workbench (on its
 * UI thread, not holding up the startup job) when the system property
 * workbench.tests names a result file, prints and writes 'N passed, N failed',
 * then closes the workbench.
 */
public class WorkbenchTestRunner implements IStartup {

    @Override
    public void earlyStartup() {
        final String resultFile = System.getProperty("workbench.tests");
        // Without the property the workbench starts normally and no tests run.
        if (resultFile == null) {
            return;
        }
        final List<Class<?>> classes = new ArrayList<>();
        Bundle bundle = Activator.getDefault().getBundle();
        // The search is recursive; findEntries may return null, hence the null check below.
        Enumeration<URL> entries = bundle.findEntries("/", "*IT.class", true);
        try {
            while (entries != null && entries.hasMoreElements()) {
                String path = entries.nextElement().getPath();
                // For "/jp/ac/x/FooIT.class" the leading slash and the six characters of ".class"
                // are cut, and slashes become dots: "jp.ac.x.FooIT".
                classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // earlyStartup is not called on the UI thread; asyncExec moves the run there, where the
        // tests can use widgets and Display.getCurrent().
        display.asyncExec(() -> {
            JUnitCore junit = new JUnitCore();
            junit.addListener(new RunListener() {
                @Override
                public void testStarted(Description description) {
                    System.out.println(new java.util.Date() + " " + description);
                }
            });
            Result result = junit.run(classes.toArray(new Class<?>[0]));
            StringBuilder sb = new StringBuilder();
            for (Failure f : result.getFailures()) {
                sb.append("FAILED ").append(f.getTestHeader()).append('\n').append(f.getTrace()).append('\n');
            }
            // Passed is run minus failed: 10 run with 2 failures prints "8 passed, 2 failed".
            sb.append(String.format("%d passed, %d failed%n", result.getRunCount() - result.getFailureCount(),
                    result.getFailureCount()));
            System.out.print(sb);
            try {
                // A failed write is only printed; the workbench still closes.
                Files.write(Paths.get(resultFile), sb.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Queued rather than called, so that events still pending after the run are handled
            // before the workbench closes.
            display.asyncExec(() -> PlatformUI.getWorkbench().close());
        });
    }
}
