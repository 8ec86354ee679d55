package lip6.util;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 *  Class for parsing command-line arguments.
 */
public class Configuration extends Properties {

  /************************* CONSTANTS *************************************/
  /** Parse modes. */
  public static final int FILTER = 0, REPORT = 1, EXIT = 2;

  /**
   * Sentinel returned by getField on failure; checkOptions tests it by identity, so a null field
   * value stays distinct from it.
   */
  private static final String NO_FIELD = "?";

  private static final String NO_CHOICES = "?";

  private static final String TRUE_STRING = "true", FALSE_STRING = "false";

  /**
   * optionIndex returns this for "-help" and -2 for an unknown option, so callers must compare
   * exactly rather than test for a negative value.
   */
  private static final int HELP_INDEX = -1;

  /**
   * Recognised only when no options row carries the same name, because rows are searched first.
   */
  private static final String HELP_OPTION = "-help";

  /**
   * Config-file key that turns on reporting of keys with no matching field.
   */
  private static final String CHECK_OPTION = "CHECK";

  private static final char OPTION_PREFIX = '-';

  private static final String CHOICES_FORMAT = "(\\w:\\w\\s)*";

  /**
   * Column indices in each options row; a row whose NAME is null is a help-only line, and one
   * whose FIELD is null is skipped by checkOptions.
   */
  private static final int NAME = 0, FIELD = 1, HELP = 2, CHOICES = 3;

  private static final int DESCRIPTOR = 3;

  /************* PROPERTIES ************************************************/

  /** Optional underlying configuration. */
  private Configuration underlying;

  /** Command-line options. */
  private String[][] options;

  /** Configuration class. */
  private Class configClass = getClass();

  /** Configuration class name. */
  private String configName = configClass.getName();

  /** Config-file. */
  private String configFile;

  /** Parse mode. */
  private int mode;

  /** Found errors. */
  private int errors;

  /** Help requested. */
  private boolean help;

  /************** CONSTRUCTOR & ARGUMENT PARSER ****************************/

  /**
   * Creates a configuration object.
   *
   * @param options
   *          array of command-line options and help strings.
   * @param file
   *          name of optional configuration file.
   * @param underlying
   *          optional additional configuration.
   */
  public Configuration(String[][] options, String file, Configuration underlying) {
    // A null table becomes zero rows, so every loop over options simply does nothing.
    if (options == null) {
      this.options = new String[0][0];
    } else {
      this.options = options;
      // Field checking runs before the file is read; openFile only fills the property table, and
      // fields are set from it later by loadFile.
      checkOptions();
    }
    if (file != null) { // load config-file
      configFile = file;
      openFile();
    }
    this.underlying = underlying;
  }

  /**
   * Creates a configuration object without undelying configuration.
   *
   * @param options
   *          array of command-line options and help strings.
   * @param file
   *          name of optional configuration file.
   */
  public Configuration(String[][] options, String file) {
    this(options, file, null);
  }

  /**
   * Creates a configuration object without file nor undelying configuration.
   *
   * @param options
   *          array of command-line options and help strings.
   */
  public Configuration(String[][] options) {
    this(options, null, null);
  }

  /**
   * Creates a configuration object without options nor undelying configuration.
   *
   * @param file
   *          name of optional configuration file.
   */
  public Configuration(String file) {
    this((String[][]) null, file, null);
  }

  /**
   * Sets parse mode (FILTER, REPORT, EXIT).
   *
   * @param mode
   *          parse mode.
   */
  public void setParseMode(int mode) {
    // Only FILTER silences messages and only EXIT ends the program; any other value prints
    // messages but never exits.
    this.mode = mode;
  }

  /**
   * Parses command-line and extracts unknown arguments.
   *
   * @param args
   *          command-line argument list.
   * @return argument list after extraction.
   */
  public String[] parseArgs(String[] args) {
    // Defaults to EXIT, so this call can terminate the JVM.
    return parseArgs(args, EXIT);
  }

  /**
   * Parses command-line and extracts recognized options.
   *
   * @param args
   *          command-line argument list.
   * @param mode
   *          parse mode: if REPORT an error message is printed for each absent
   *          unknown argument; if EXIT an error message is printed for each
   *          absent unknown argument and the program ends after printing help
   *          requests and messages about other errors; if filter nothingis
   *          printed and errors are detectable later
   * @return argument list after extraction.
   */
  public String[] parseArgs(String[] args, int mode) {
    Vector remaining = new Vector();
    // treat the underlying arguments
    if (underlying != null) {
      // The underlying configuration consumes its options first and this level sees only what it
      // leaves. It runs in REPORT rather than EXIT so that it never exits itself and this level's
      // parseDone decides; in REPORT it does not flag arguments it doesn't know, which this level
      // may still accept.
      args = underlying.parseArgs(args, mode == FILTER ? FILTER : REPORT);
    }
    setParseMode(mode);
    // treat own arguments
    for (int i = 0; i < args.length; i++) {
      // Non-options are always kept; under EXIT they are also counted as errors, so parseDone will
      // exit.
      if (!isOption(args[i])) { // not option
        if (mode == EXIT) {
          printError(args[i], "unknown parameter");
        }
        remaining.add(args[i]); // copy arg to result
      } else { // option
        String arg = args[i];
        int offset = optionIndex(arg);
        if (offset < 0) { // missing option
          if (offset == HELP_INDEX) {
            help = true;
          } else { // unknown option
            if (mode == EXIT) {
              printError(arg, "unknown option");
              // Under EXIT a following non-option is taken as the unknown option's value, so it is
              // neither reported again nor kept; in other modes it is kept on the next pass.
              if ((i + 1 < args.length) && (!isOption(args[i + 1]))) {
                i++;
              }
            }
            remaining.add(arg); // copy arg to result
          }
        } else { // known option
          String field = options[offset][FIELD];
          // A missing field gives null here and falls into the non-boolean branch, where setField
          // reports it.
          Class type = fieldType(field);
          if (type == boolean.class) { // boolean field
            // A boolean option takes the next argument when it is not an option: "-v false" sets
            // false, "-v foo" is a format error, and a bare "-v" or "-v -x" sets true.
            if ((i + 1 < args.length) && (!isOption(args[i + 1]))) {
              setField(field, args[i + 1], arg);
              i++;
            } else {
              setField(field, TRUE_STRING, arg);
            }
          } else { // non-boolean field
            // A value that starts with '-' counts as an option, so "-n -5" reports a missing value
            // for "-n".
            if ((i + 1 < args.length) && (!isOption(args[i + 1]))) {
              setField(field, args[i + 1], arg);
              i++;
            } else
              printError(arg, "missing value");
          }
        }
      }
    }
    // Under EXIT this may end the program, including for help requests or errors found by the
    // underlying configuration.
    parseDone();
    return (String[]) remaining.toArray(new String[0]);
  }

  /**
   * Parses command-line and extracts unknow options.
   *
   * @param oldArgs
   *          command-line argument list.
   * @return argument list without options.
   */
  public String[] parsePositionalArgs(String[] oldArgs) {
    return parsePositionalArgs(oldArgs, EXIT);
  }

  /**
   * Parses command-line and extracts unknow options.
   *
   * @param oldArgs
   *          command-line argument list.
   * @param mode
   *          parse mode: if REPORT an error message is printed for each absent
   *          unknown argument; if EXIT an error message is printed for each
   *          absent unknown argument and the program ends after printing error
   *          messages about other errors; if filter nothingis printed and
   *          errors are detectable later
   * @return argument list without options.
   */
  public String[] parsePositionalArgs(String[] oldArgs, int mode) {
    // parseArgs, never in EXIT here, sets the known options and keeps the rest unreported; the
    // options left are reported here, and only the non-options, never reported, are returned.
    Vector positional = new Vector(), unknown = new Vector();
    for (String arg: parseArgs(oldArgs, mode == FILTER ? FILTER : REPORT)) {
      (isOption(arg) ? unknown : positional).add(arg);
    }
    setParseMode(mode);
    printUnknown((String[]) unknown.toArray(new String[0]));
    parseDone();
    return (String[]) positional.toArray(new String[0]);
  }

  /**
   * Indicates whether an help request was encountered during argument
   * extraction.
   *
   * @return true if an help request was encountered.
   */
  public boolean helpRequested() {
    // Checks the whole chain of underlying configurations.
    return help || ((underlying != null) && underlying.helpRequested());
  }

  /**
   * Indicates whether an error occured during argument extraction.
   *
   * @return true if an error occured.
   */
  public boolean errorOccurred() {
    return errors > 0 || ((underlying != null) && underlying.errorOccurred());
  }

  /**
   * Returns the application help string.
   *
   * @return the application help string.
   */
  public String getHelp() {
    // Column widths are at least 15. The name is padded to max0+1 and the bracketed value to
    // max1+3, which covers the two brackets and a space; a longest name "-verbose" still gives a
    // 16-character column.
    int max0 = 0;
    int max1 = 0;
    // compute maximum width for first and second columns
    for (int i = 0; i < options.length; i++) {
      if (options[i][NAME] != null) { // regular case
        max0 = Math.max(max0, options[i][NAME].length());
        // Reading a field that is missing or unreadable prints an error and yields "?".
        Object o = getField(options[i][FIELD]);
        if (o != null)
          max1 = Math.max(max1, o.toString().length());
      }
      // "else" case corresponds to
      // help strings not associated to an option
    }
    max0 = Math.max(max0, 15);
    max1 = Math.max(max1, 15);
    // fill the help string
    String help = "";

    for (int i = 0; i < options.length; i++) {
      if (options[i][NAME] == null) { // help string only
        // Help-only rows are appended verbatim, with no padding.
        help += options[i][HELP];
      } else { // help string + name + value
        help += Format.pad(options[i][NAME], max0 + 1);
        help += Format.pad("[" + getField(options[i][FIELD]) + "]", max1 + 3);
        help += options[i][HELP];
      }
      if (i != options.length - 1)
        help += "\n"; // no newline for last line
    }
    // The underlying configuration's help follows after a blank line.
    if (underlying != null)
      help += "\n\n" + underlying.getHelp();
    return help;
  }

  /**
   * Prints application help on the error stream.
   */
  public final void printHelp() {
    if (errorOccurred())
      System.err.println();
    System.err.println(getHelp());
  }

  /**
   * Prints a warning message on the error stream; the error is associated to an
   * argument of the configuration will not cause set exit status to -1 not stop
   * argument expansion.
   *
   * @param name
   *          name of the argument; this name is found for a known
   *          configuration field or option.
   * @param message
   *          error message.
   */
  public final void printWarning(String name, String message) {
    // Warnings never touch the error count, so they cannot cause an exit.
    if (mode == FILTER) {
      return;
    }
    // name is looked up as a field name; anything else, such as an option or a file address, is
    // printed as given.
    String label = optionFor(name);
    if (label == null) {
      label = name;
    }
    System.err.println("warning: " + label + ": " + message);
  }

  /**
   * Prints an error message on the error stream; the error is associated to an
   * argument of the configuration will cause set exit status to -1.
   *
   * @param name
   *          name of the argument; this name is found for a known
   *          configuration field or option.
   * @param message
   *          error message.
   */
  public final void printError(String name, String message) {
    if (mode == FILTER) {
      return;
    }
    // Counted only outside FILTER; this count is what parseDone and errorOccurred test.
    errors++;
    String label = optionFor(name);
    if (label == null) {
      label = name;
    }
    System.err.println(label + ": " + message);
  }

  /**
   * Prints an unknown error for each string in the input array.
   *
   * @param unknown
   *          list of unknown strings.
   */
  public final void printUnknown(String[] unknown) {
    // Null entries are skipped.
    for (String element: unknown) {
      if (element != null) {
        if (isOption(element)) {
          printError(element, "unknown option");
        } else {
          printError(element, "unknown argument");
        }
      }
    }
  }

  /**
   * Closes the configuration; exits with status -1 after printing help message
   * if requested or after printing error messages. Warning
   * messages will no force exiting.
   */
  public final void parseDone() {
    if (mode != EXIT) {
      return;
    }
    // Help takes precedence: printHelpExit does not return, so printTryExit is reached only when
    // help was not requested.
    if (helpRequested()) {
      printHelpExit(null);
    }
    if (errorOccurred()) {
      printTryExit();
    }
  }

  /**
   * Prints an error message, then exits with status -1 after printing help
   * message if requested or after printing error messages.
   *
   * @param name
   *          name of the argument; this name is found for a known
   *          configuration field or option.
   * @param message
   *          error message.
   */
  public final void printErrorExit(String name, String message) {
    // Switches this object to EXIT for good; the error just counted makes parseDone exit, so this
    // call never returns.
    setParseMode(EXIT);
    printError(name, message);
    parseDone();
  }

  /**
   * Prints a message followed by help message, then exits with status -1.
   *
   * @param message
   *          message to print.
   */
  public final void printHelpExit(String message) {
    // A blank line separates any earlier error lines from the help.
    if (errorOccurred()) {
      System.err.println();
    }
    if (message != null) {
      System.err.println(message + "\n");
    }
    System.err.println(getHelp());
    // Always exits, whatever the parse mode.
    System.exit(-1);
  }

  /**
   * Prints a message sayinf to try -help or for more information.
   */
  public final void printTryExit() {
    System.err.println("try '-help' for more information");
    System.exit(-1);
  }

  /**
   * Returns textual representation of configuration with option names.
   *
   * @return textual representation.
   */
  public String toString() {
    String result = "";
    for (int i = 0; i < options.length; i++) {
      // Help-only rows have no name and are left out.
      if (options[i][NAME] != null) {
        if (result.length() > 0) {
          result += ", ";
        }
        result += options[i][NAME];
        result += "=" + getField(options[i][FIELD]);
      }
    }
    return result;
  }

  /************************ INTERPRETATION **************************************/

  /**
   * Returns the interpretation of a configuration field embedded in the help
   * string; special characters are pipe and brackets. The interpretation has the
   * form '[num0:text0|num1:text1|...]' if there is no interpretation text0 is
   * returned.
   *
   * @param field
   *          name of the field for which interpretation is required.
   * @param itemSeparator
   *          a regexp matching separators between items describing values.
   * @param valueSeparator
   *          a regexp matching separators between a value number and its
   *          textual representation.
   * @return textual interpretation of the field value.
   */
  public String getRepresentation(String field, String itemSeparator,
      String valueSeparator) {
    // The help text is split on '[', '|' and ']', then each piece on ':'. For help "level
    // [0:off|1:on]" and value 1, the pieces are "level ", "0:off" and "1:on", and "on" is
    // returned.
    String help = helpFor(field);
    // The field must hold an int; its boxed value is cast to Integer outside the try.
    int value = ((Integer) getField(field)).intValue();
    String[] items = help.split(itemSeparator);
    for (String item: items) {
      String[] pairs = item.split(valueSeparator);

      try {
        // Pieces whose number does not parse, or that have no text after ':', fall into the catch
        // and are skipped.
        if (Integer.parseInt(pairs[0]) != value) {
          continue;
        }
        return pairs[1];
      } catch (Exception exception) {
      }
    }
    // No piece matched the value.
    return null;
  }

  /**
   * Returns the interpretation of a configuration field embedded in the help
   * string; special characters are pipe and brackets. The interpretation has the
   * form '[num0:text0|num1:text1|...]' if there is no interpretation text0 is
   * returned.
   *
   * @param field
   *          name of the field for which interpretation is required.
   * @return textual interpretation of the field value.
   */
  public String getRepresentation(String field) {
    return getRepresentation(field, "\\[|\\||\\]", ":");
  }

  /****************** UTILITIES ********************************************/

  /**
   * Indicates whether a string represents a command line option. An option is a
   * string of at least two characters beginning by minus sign whose second
   * character is not a space separator.
   *
   * @param arg
   *          string.
   * @return true if arg is an option.
   */
  public boolean isOption(String arg) {
    // Needs at least two characters, so "-" alone is not an option while "-5" and "-%var" are.
    return arg.length() >= 2 && arg.charAt(0) == OPTION_PREFIX
        && Character.getType(arg.charAt(1)) != Character.SPACE_SEPARATOR;
    // Use Space_separator and not Letter_number
    // to keep object like "-%var"
  }

  /**
   * Returns the option associated to a configuration field, if any.
   *
   * @param field
   *          a configuration field name.
   * @return the option associated, or null if the field is not found.
   */
  public String optionFor(String field) {
    // Matches on the FIELD column, so an option name passed here returns null.
    int index = fieldIndex(field);
    if (index >= 0) {
      return options[index][NAME];
    } else {
      return null;
    }
  }

  /**
   * Returns the help string associated to a configuration field, if any.
   *
   * @param field
   *          a configuration field name.
   * @return the help string associated, or null if no help string is found.
   */
  public String helpFor(String field) {
    int index = fieldIndex(field);
    if (index >= 0) {
      return options[index][HELP];
    } else {
      return null;
    }
  }

  /**
   * Verifies coherency of the help string for each option;<br>
   * if a problem is detected an error message is printed and the programm exits.
   */
  public void checkOptions() {
    for (int i = 0; i < options.length; i++) {
      if (options[i][FIELD] == null) {
        continue; // help string only
      }
      String field = options[i][FIELD];
      Object object = getField(field);
      if (object == NO_FIELD) {
        continue; // checked already set an error
      }
      // Writes each field's value back through its string form, which checks that its type is
      // supported and that the value parses again.
      setField(field, (object == null ? null : object.toString()));
    }
    // Ends the program if any field failed the check.
    if (errors > 0) {
      System.exit(-1);
    }
  }

  /**
   * Searches for the index in the options array of a given option.
   *
   * @param option
   *          the name of the option.
   * @return the index of the option in the parameters table, <br>
   *         or if the option is not found, either -2, <br>
   *         or HELP_INDEX(-1) if the parameter is equal to the HELP_OPTION.
   */
  private int optionIndex(String option) {
    for (int i = 0; i < options.length; i++) {
      // With duplicate names, the first row wins.
      if (option.equals(options[i][NAME])) {
        return i;
      }
    }
    if (option.equals(HELP_OPTION)) {
      return HELP_INDEX;
    } else {
      return -2;
    }
  }

  /**
   * Gets the index in the options array of a field.
   *
   * @param field
   *          name of the searched field.
   * @return index of the field in the parameters array, or -1 if not found.
   */
  private int fieldIndex(String field) {
    for (int i = 0; i < options.length; i++) {
      // With duplicate fields, the first row wins.
      if (field.equals(options[i][FIELD])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets a choice value from a choice list.
   *
   * @param list
   *          the choice list with format "int:string\s".
   * @param choice
   *          the string to find or null means the first one.
   * @param option
   *          the option
   * @return choice label.
   * @exception IllegalArgumentException
   *              if the value is not in the choice list.
   */
  private String choiceValue(String list, String choice, String option) {
    if (!list.matches(CHOICES_FORMAT)) { // improper choice list format
      System.err.println(configName + ": ill-formed choices for option "
          + option + " (" + list + ")");
      return NO_CHOICES;
    }
    StringTokenizer tokenizer = new StringTokenizer(list);
    if (choice == null) { // no choice => first one
      String item = tokenizer.nextToken();
      String[] pair = item.split(":");
      return pair[0];
    } else { // search for choice
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        String[] pair = token.split(":");
        if (pair[1].equalsIgnoreCase(choice)) {
          return pair[0];
        }
      }
      throw new IllegalArgumentException(choice);
    }
  }

  /**
   * Returns the field Object of the name corresponding to its argument.
   *
   * @param field
   *          a string.
   * @return the Field Object corresponding to the name of the string in the
   *         configuration object if thereis no such field
   *         <code>null<code> is returned;
   */
  private Field fieldObject(String field) {
    try {
      // Class.getField finds public fields only, including inherited ones, looked up on the
      // runtime subclass.
      return configClass.getField(field);
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Returns the class of the field corresponding to the String given as
   * parameter.
   *
   * @param field
   *          a string.
   * @return the class of the field; <code>null<code>
   *         if there is no such field.
   */
  private Class fieldType(String field) {
    try {
      return configClass.getField(field).getType();
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Gets value of a public configuration field. An error message is printed if
   * the field is either unknown or improper.
   *
   * @param field
   *          name of the field.
   * @return the value of the field.
   */
  private Object getField(String field) {
    Field object;
    try {
      object = configClass.getField(field);
    } catch (Exception exception) {
      printError(field, "field does not exist or is not public ("
          + exception + ")");
      // Returned instead of null, because null is a legitimate value of a String field.
      return NO_FIELD;
    }
    try {
      return object.get(this);
    } catch (Exception e) {
      printError(field, "field cannot be read (" + e + ")");
    }
    return NO_FIELD;
  }

  /**
   * Modifies the value of the corresponding field.
   *
   * @param field
   *          name of the field.
   * @param valueString
   *          string representation of the value.
   */
  private void setField(String field, String valueString) {
    // The field name serves as the label, so printError shows the option bound to it.
    setField(field, valueString, field);
  }

  /**
   * Modifies the value of the corresponding field.
   *
   * @param field
   *          name of the field.
   * @param valueString
   *          string representation of the value.
   * @param arg
   *          argument
   */
  private void setField(String field, String valueString, String arg) {
    // arg names the source in value-format messages: the option on the command line, or
    // "file[key]" from loadFile.
    Field object = fieldObject(field);
    if (object == null) {
      printError(configName, "field " + field + " does not exist");
      return;
    }
    Class type = object.getType();
    try {
      if (type == boolean.class) { // boolean field
        // Only "true" and "false" are accepted, in any case; anything else is reported as a format
        // error.
        if (valueString.equalsIgnoreCase(FALSE_STRING)
            || valueString.equalsIgnoreCase(TRUE_STRING)) {
          object.setBoolean(this, valueString.equalsIgnoreCase(TRUE_STRING));
        } else {
          throw new NumberFormatException(); // call catch
        }
      } else if (type == byte.class) { // Byte
        object.setByte(this, Byte.parseByte(valueString));
      } else if (type == char.class) { // Char
        // Only the first character is kept; an empty string throws and is reported as a field that
        // cannot be set.
        object.setChar(this, valueString.charAt(0));
      } else if (type == int.class) { // Integer
        object.setInt(this, Integer.parseInt(valueString));
      } else if (type == long.class) { // Long
        object.setLong(this, Long.parseLong(valueString));
      } else if (type == float.class) { // Float
        object.setFloat(this, Float.parseFloat(valueString));
      } else if (type == double.class) { // Double
        object.setDouble(this, Double.parseDouble(valueString));
      } else if (type == Class.forName("java.lang.String")) {// String
        object.set(this, valueString);
      } else {
        printError(configName, "unexpected type for field " + field
            + " (" + type + ")");
      }
    } catch (NumberFormatException numberFormatException) {
      printError(arg, "value format error (" + valueString + ")");
    } catch (Exception exception) {
      printError(configName, "field " + field + " cannot be set ("
          + exception + ")");
    } // end try catch
  }

  /************* CONFIGURATION FILE PARSING ********************************/

  /**
   * Initializes the properties set by reading the config file.
   */
  private void openFile() {
    try {
      // Any failure, including a missing file, is ignored and leaves the property table empty.
      try (FileInputStream in = new FileInputStream(configFile)) {
        load(in);
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Load properties from file and set corresponding Configuration fields.
   */
  public void loadFile() {
    String doCheckOption = (String) get(CHECK_OPTION);
    // check for true
    boolean doCheck = !isNullString(doCheckOption)
        && !doCheckOption.equalsIgnoreCase(FALSE_STRING);
    // Under EXIT, any error found below ends the program in parseDone; the mode stays EXIT after
    // this call.
    setParseMode(EXIT);
    // Keys come in hashtable order, not file order.
    Enumeration names = keys();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      String fieldName = name;
      String address = configFile + "[" + name + "]";

      // Falls back to the key with its first letter lowercased, e.g. "MaxSize" to the field
      // maxSize.
      if (fieldObject(fieldName) == null) {
        // try other case
        fieldName = name.substring(0, 1).toLowerCase()
            + name.substring(1);
      }
      if (fieldObject(fieldName) == null) {
        if (doCheck && !name.equals(CHECK_OPTION))
          printError(configFile, name + " field not found");
        continue;
      }
      String valueString = (String) get(name);
      // Empty values are skipped without any message.
      if (isNullString(valueString)) {
        continue; // no property/field associated, no error message
      }

      setField(fieldName, valueString, address);
    }
    parseDone();
  }

  /**
   * get a boolean property, return default if no property found.
   *
   * @param name Name of the property
   * @param dflt Default value
   * @return the corresponding value in the association list
   */
  public boolean getProperty(String name, boolean dflt) {
    String val = getProperty(name);
    if (isNullString(val)) {
      return dflt;
    }
    // Only the value opposite the default changes the result; "yes", for instance, returns dflt.
    if (!dflt && val.equalsIgnoreCase(TRUE_STRING)) {
      return true;
    }
    if (dflt && val.equalsIgnoreCase(FALSE_STRING)) {
      return false;
    }
    return dflt;
  }

  /**
   * get an integer property, return default if no property found.
   *
   * @param name Name of the property
   * @param dflt Default value
   * @return the corresponding value in the association list
   */
  public int getProperty(String name, int dflt) {
    String val = getProperty(name);
    if (isNullString(name)) {
      return dflt;
    }
    // A missing or unparseable value both end in the catch and return dflt.
    try {
      return Integer.parseInt(val);
    } catch (Exception e) {
      return dflt;
    }
  }

  /**
   * get an long property, return default if no property found.
   *
   * @param name Name of the property
   * @param dflt Default value
   * @return the corresponding value in the association list
   */
  public long getProperty(String name, long dflt) {
    String val = getProperty(name);
    if (isNullString(name)) {
      return dflt;
    }
    // A missing or unparseable value both end in the catch and return dflt.
    try {
      return Long.parseLong(val);
    } catch (Exception e) {
      return dflt;
    }
  }

  /**
   * get a float property, return default if no property found.
   *
   * @param name Name of the property
   * @param dflt Default value
   * @return the corresponding value in the association list
   */
  public float getProperty(String name, float dflt) {
    String val = getProperty(name);
    if (isNullString(name)) {
      return dflt;
    }
    // A missing or unparseable value both end in the catch and return dflt.
    try {
      return Float.parseFloat(val);
    } catch (Exception e) {
      return dflt;
    }
  }

  /**
   * get a double property, return default if no property found.
   *
   * @param name Name of the property
   * @param dflt Default value
   * @return the corresponding value in the association list
   */
  public double getProperty(String name, double dflt) {
    String val = getProperty(name);
    if (isNullString(name)) {
      return dflt;
    }
    // A missing or unparseable value both end in the catch and return dflt.
    try {
      return Double.parseDouble(val);
    } catch (Exception e) {
      return dflt;
    }
  }

  /**
   * get a character property, return default if no property found.
   *
   * @param name the name of the property
   * @param choices the possibles values of the property
   * @return the corresponding value in the association list
   */
  public int getProperty(String name, String[] choices) {
    String val = getProperty(name);
    if (isNullString(val)) {
      return 0;
    }
    // Returns the index of the first case-insensitive match; a missing or unmatched value gives 0,
    // so choices[0] acts as the default.
    for (int i = 0; i < choices.length; i++) {
      if (val.equalsIgnoreCase(choices[i])) {
        return i;
      }
    }
    return 0;
  }

  /**
   * is a string null or empty ?
   *
   * @param str the string to check
   * @return true if it's null or empty, else false
   */
  public static boolean isNullString(String str) {
    // A string holding only whitespace is not counted as empty.
    return ((str == null) || (str.equals("")));
  }

  /************* UTILITIES ********************************/

  static public long getFractionFactor(double d) {
    long factor = 1;
    double x = d;
    while (x != Math.floor(x)) {
      x *= 10.;
      factor *= 10;
    }
    return factor;
  }

}
