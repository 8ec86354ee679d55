/*
 * Checks the order in which the exit hook ends Endables, using Driver run in a child JVM with exit
 * status 3. Everything the hook prints follows "exit".
 */
package lip6.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shutdown hook ends the main Endable, then the added ones in reverse order. */
public class EpilogHookTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  public static class Driver {
    public static void main(String[] args) {
      Epilog.setMain(() -> System.out.println("main"));
      // With "alone" only the main Endable is registered.
      if (args.length == 0 || !args[0].equals("alone")) {
        Epilog.addEnd(() -> System.out.println("first"));
        Epilog.addEnd(() -> System.out.println("second"));
      }
      if (args.length > 0 && args[0].equals("clear")) {
        // After clear nothing is printed after "exit", not even the main Endable.
        Epilog.clear();
      }
      System.out.println("exit");
      // Exiting runs the shutdown hook, and the child's status 3 is checked.
      System.exit(3);
    }
  }

  @Test public void hookEndsRegisteredEndablesUnlessCleared() throws Exception {
    String[] r = UtilProgramsTest.run(tmp.getRoot(), Driver.class.getName());
    assertEquals("3", r[0]);
    assertEquals("exit\nmain\nsecond\nfirst\n", r[1]);
    assertEquals("exit\n", UtilProgramsTest.run(tmp.getRoot(), Driver.class.getName(), "clear")[1]);
    assertEquals("exit\nmain\n", UtilProgramsTest.run(tmp.getRoot(), Driver.class.getName(), "alone")[1]);
  }
}
