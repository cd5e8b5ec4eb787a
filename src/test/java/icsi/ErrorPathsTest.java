/*
 * Checks that ReadClassifier fails with an exact exception message on bad arguments and bad input
 * lines. Argument and config errors come from the constructor, while data errors come from
 * processData, with messages ending in the data file's path.
 */
package icsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The input errors that ReadClassifier reports rather than scoring around them. */
public class ErrorPathsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void rejectsMissingConfigAndShortConfigLine() throws Exception {
    assertFails("Name of config file not provided", new String[] {"-i", "data"});
    // The config line names a classifier and a model but no ARFF file, so the constructor fails on
    // c.
    File config = Models.write(tmp.newFile("short.config"), "c phones.model\n");
    assertFails("Couldn't find classifier ARFF file for c in " + config,
		new String[] {"-f", config.getPath()});
  }

  @Test
  public void rejectsBadDataLines() throws Exception {
    // One reader built from a valid config is reused, and each bad text is processed from its own
    // file.
    ReadClassifier reader = new ReadClassifier(
      new String[] {"-f", Models.config(tmp.getRoot(), "phones.model")});
    assertData(reader, "x 1, aa\n", "Unknown classifier x in file ");
    // The test ARFF has two attributes, so two values per line fit, while three or one do not.
    assertData(reader, "c 1, aa, s\n", "Too many attibutes for classifier c in file ");
    assertData(reader, "c 1\n", "Too few attibutes for classifier c in file ");
    assertData(reader, "#word\nc 1, aa\n", "#word directive seen with no word in ");
  }

  private void assertData(ReadClassifier reader, String text, String message) throws Exception {
    // createTempFile gives each case its own name, so each expected message carries a different
    // path.
    File data = Models.write(File.createTempFile("bad", ".data", tmp.getRoot()), text);
    try {
      reader.processData(data.getPath(), new File(tmp.getRoot(), "out.fsm").getPath());
      fail("no error for " + text);
    } catch (Exception ex) {
      assertEquals(message + data, ex.getMessage());
    }
  }

  private void assertFails(String message, String[] args) {
    try {
      new ReadClassifier(args);
      fail("no error for " + message);
    } catch (Exception ex) {
      assertEquals(message, ex.getMessage());
    }
  }
}
