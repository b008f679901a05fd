/*
 * Stand-in for the Windows service wrapper (procrun in its jvm mode) that hosts the product
 * in-process. It is not the wrapper: it only calls ProductLauncher.start(args) on a thread of its
 * own, and ProductLauncher.stop(args) when a line arrives on standard input, as the wrapper does
 * when the service is started and stopped.
 *
 * Run against the built product as a single-file program:
 *   java -cp target/product/plugins/com.fennerix.launcher_1.0.0.jar stubs/ServiceHost.java \
 *        -osgi.instance.area=<dir> -eclipse.application.launchDefault=false -eclipse.allowAppRelaunch=true
 */
import com.fennerix.launcher.ProductLauncher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ServiceHost {

	public static void main(String[] args) throws Exception {
		Thread service = new Thread(() -> {
			try {
				ProductLauncher.start(args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}, "service-start");
		service.start();

		// Each line stops the service on a thread of its own, as the wrapper calls stop
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// At end of input the loop ends with no stop call, and the non-daemon start thread keeps
		// the JVM running.
		while (in.readLine() != null) {
			new Thread(() -> ProductLauncher.stop(args), "service-stop").start();
		}
	}
}
