/*
 * Runs ReadClassifier.main end to end on models written by Models and compares the EFG text it
 * writes. Each #endUtt closes one machine, and a word set by #word labels that utterance's arcs.
 * An iy_x class becomes an iy arc and an x arc through an extra state. The second test scores with
 * a ZeroR subclass that implements DistributionClassifier instead of a J48 tree.
 */
package icsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.DistributionClassifier;
import weka.classifiers.rules.ZeroR;

public class ReadClassifierTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The #optSil closing the first utterance must not take mass from the second. */
  @Test
  public void writesOneEfgMachinePerUtterance() throws Exception {
    String config = Models.config(tmp.getRoot(), "phones.model");
    // Lines starting with ## leave no trace in the output, and c 1 aa parses without a comma.
    File data = Models.write(tmp.newFile("utts.data"),
      "## first\n#optSil 0.5\n#word foo\nc 1, aa\n##\nc 5, s\n#optSil 0.25\n#endUtt\n#word bar\nc 1 aa\n#endUtt\n");
    File out = new File(tmp.getRoot(), "out.fsm");

    ReadClassifier.main(new String[] {"-f", config, "-i", data.getPath(), "-o", out.getPath()});

    // In state 0, #optSil 0.5 keeps silence at 0.5 and scales the f=1 split (aa 0.5, iy_x 0.25, s
    // 0.25) by the remaining 0.5, giving 0.25, 0.125 and 0.125.
    assertEquals("EFG\n# number of states\n5\n"
      + "# defn of state 0\n0\t4\n"
      + "0\t0.5\th#\t+<SIL>\n"
      + "2\t0.25\taa\t+foo\n"
      + "1\t0.125\tiy\t+foo\n"
      + "2\t0.125\ts\t+foo\n"
      + "# defn of state 1\n1\t1\n2\t1.0\tx\n"
      + "# defn of state 2\n2\t3\n"
      + "4\t0.25\taa\n"
      + "3\t0.375\tiy\n"
      + "4\t0.375\ts\n"
      + "# defn of state 3\n3\t1\n4\t1.0\tx\n"
      + "# defn of state 4\n4\t1\n4\t1.0\th#\t+<SIL>\n"
      + "EFG\n# number of states\n3\n"
      + "# defn of state 0\n0\t3\n"
      + "2\t0.5\taa\t+bar\n"
      + "1\t0.25\tiy\t+bar\n"
      + "2\t0.25\ts\t+bar\n"
      + "# defn of state 1\n1\t1\n2\t1.0\tx\n"
      + "# defn of state 2\n2\t0\n",
      new String(Files.readAllBytes(out.toPath())));
  }

  /** A scoring model that is not a J48 tree. */
  static class Prior extends ZeroR implements DistributionClassifier {
  }

  @Test
  public void scoresWithAModelOtherThanATree() throws Exception {
    String config = Models.config(tmp.getRoot(), "phones.model", new Prior());
    File data = Models.write(tmp.newFile("utts.data"), "c 1, aa\n#endUtt\n");
    File out = new File(tmp.getRoot(), "out.fsm");

    ReadClassifier.main(new String[] {"-f", config, "-i", data.getPath(), "-o", out.getPath()});

    // ZeroR gives each of the three phones the same share.
    assertTrue(new String(Files.readAllBytes(out.toPath()))
	       .startsWith("EFG\n# number of states\n3\n# defn of state 0\n0\t3\n"));
  }
}
