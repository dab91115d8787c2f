import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the framework and its application (the IDE workbench), and exits with
 * the application's exit code once the workbench is closed and every bundle is
 * stopped (so the plug-in's Activator.stop runs). Started by eclipse.py in
 * Java's source-file mode, with org.eclipse.osgi on the class path.
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        Object result = EclipseStarter.run(args, null);
        System.exit(result instanceof Integer ? (Integer) result : 0);
    }
}
