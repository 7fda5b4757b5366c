// Stand-in (DepSurgeon stubs/gradle): the launcher that a Gradle distribution has and the served API jar lacks.
import java.io.File;
import java.util.*;
import org.gradle.api.internal.StartParameterInternal;
import org.gradle.cli.CommandLineParser;
import org.gradle.cli.ParsedCommandLine;
import org.gradle.initialization.*;
import org.gradle.initialization.layout.BuildLayoutFactory;
import org.gradle.internal.buildprocess.BuildProcessState;
import org.gradle.internal.classpath.ClassPath;
import org.gradle.internal.instrumentation.agent.AgentStatus;
import org.gradle.internal.logging.LoggingManagerInternal;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.launcher.cli.converter.*;
import org.gradle.launcher.configuration.*;
import org.gradle.launcher.exec.*;
import org.gradle.tooling.internal.provider.action.ExecuteBuildAction;

/** Runs a Gradle build in this JVM (what `gradle --no-daemon` does in its build process).
 *  Stand-in for org.gradle.launcher.Main, which dev.gradleplugins:gradle-api lacks. */
public class GradleHostMain {
  static void describeCommand(Appendable out, String... a) {
    try { out.append("gradle"); for (String x : a) out.append(' ').append(x); } catch (java.io.IOException e) { throw new RuntimeException(e); }
  }
  public static void main(String[] argv) throws Exception {
    long start = System.currentTimeMillis();
    List<String> args = new ArrayList<>();
    // Both daemon flags are dropped, so even --daemon runs the build in this JVM, whereas Gradle's
    // own launcher would hand such a build to a daemon.
    for (String a : argv) if (!a.equals("--no-daemon") && !a.equals("--daemon")) args.add(a);
    CommandLineParser parser = new CommandLineParser();
    InitialPropertiesConverter ipc = new InitialPropertiesConverter();
    BuildLayoutConverter blc = new BuildLayoutConverter();
    StartParameterConverter spc = new StartParameterConverter();
    ipc.configure(parser); blc.configure(parser); spc.configure(parser);
    parser.allowMixedSubcommandsAndOptions();
    ParsedCommandLine cl = parser.parse(args);
    InitialProperties ip = ipc.convert(cl);
    BuildLayoutResult layout = blc.convert(ip, cl, new File(System.getProperty("user.dir")));
    AllProperties props = new LayoutToPropertiesConverter(new BuildLayoutFactory()).convert(ip, layout);
    StartParameterInternal sp = spc.convert(cl, layout, props, new StartParameterInternal());

    NativeServices.initializeOnDaemon(sp.getGradleUserHomeDir(), NativeServices.NativeServicesMode.fromSystemProperties());
    ServiceRegistry logging = LoggingServiceRegistry.newCommandLineProcessLogging();
    LoggingManagerInternal lm = logging.getFactory(LoggingManagerInternal.class).create();
    lm.setLevelInternal(sp.getLogLevel());
    lm.start();
    lm.attachProcessConsole(sp.getConsoleOutput());
    BuildProcessState state = new BuildProcessState(sp.isContinuous(), AgentStatus.disabled(), ClassPath.EMPTY, logging, NativeServices.getInstance());
    int exit;
    try {
      BuildExecutor executor = state.getServices().get(BuildExecutor.class);
      Map<String, String> sysProps = new HashMap<>();
      for (String k : System.getProperties().stringPropertyNames()) sysProps.put(k, System.getProperty(k));
      BuildActionParameters params = new DefaultBuildActionParameters(sysProps, new HashMap<>(System.getenv()),
          sp.getCurrentDir(), sp.getLogLevel(), false, ClassPath.EMPTY);
      BuildRequestContext ctx = new DefaultBuildRequestContext(
          new DefaultBuildRequestMetaData(GradleHostMain::describeCommand, start, false),
          new DefaultBuildCancellationToken(), new NoOpBuildEventConsumer());
      exit = executor.execute(new ExecuteBuildAction(sp), params, ctx).hasFailure() ? 1 : 0;
    } finally {
      state.close();
      lm.flush();
      lm.stop();
    }
    System.exit(exit);
  }
}
