/*
 * Defines a Configuration subclass whose public fields hold typed defaults, builds it from an
 * option table and the name ".configuration", calls loadFile, then applies command-line arguments
 * and prints the object.
 */
package lip6.util.test;

import lip6.util.Configuration;

public class ConfigurationTest extends Configuration {

  private static String choices = "1:toto 2:titi 3:tata";
  
  /**
   * Each row gives a flag, a field name from below and a description; the first row has neither
   * flag nor field, and "-intc" names the same field as "-intp" while adding the choices string.
   */
  private static String[][] options  = {
    new String[] {null, null, "program help:"},
    new String[] {"-boolp",  "boolp",  "dummy option for test"},
    new String[] {"-bytep",  "bytep",  "dummy option for test"},
    new String[] {"-intp",   "intp",   "dummy option for test"},
    new String[] {"-intc",   "intp",   "dummy option for test", choices},
    new String[] {"-longp",  "longp",  "dummy option for test"},
    new String[] {"-floatp", "floatp", "dummy option for test"},
    new String[] {"-doublep","doublep","dummy option for test"},
    new String[] {"-stringp","stringp","dummy option for test"},
  };

  public boolean boolp = true;

  public byte bytep = 1;
  public int intp = 2;
  public long longp = 3;

  public float floatp = 4.5f;
  public double doublep = 6.7;
  public String stringp = "ls3";

  /**
   * Instantiates a new configuration test.
   */
  public ConfigurationTest() {
    super(options, ".configuration");
    // Java runs the field initializers above only after super returns, so anything written to
    // these fields during super would be reset to the defaults; calling here avoids that.
    loadFile();
  }
  
  // test main
  public static void main(String[] args) {
    Configuration configuration = new ConfigurationTest();
    // Runs after the constructor, so arguments are applied after loadFile.
    configuration.parseArgs(args);
    System.out.println(configuration);
  }
}
