package icsi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Classifier2FSMTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The second utterance has no closing #endUtt and must still come out in AT&T format. */
  @Test
  public void writesPrunedAttMachinesFromGzippedModel() throws Exception {
    String config = Models.config(tmp.getRoot(), "phones.model.gz");
    File data = Models.write(tmp.newFile("utts.data"),
      "#word foo\nc 5, s\n#endUtt\n#word bar\nc 5, s\n");
    File out = new File(tmp.getRoot(), "out.fsm");

    Classifier2FSM.main(new String[] {"-f", config, "-i", data.getPath(), "-o", out.getPath(),
				      "-a", "-w", "-c", "0.3", "-p", "0.5"});

    // aa (0.25) falls under the cost; iy_x and s share the rest, beside the word silence.
    String utterance = "0\t0\th#\t\t<SIL>\t0.5\n"
      + "0\t1\tiy\t\tWORD\t0.25\n"
      + "0\t2\ts\t\tWORD\t0.25\n"
      + "1\t2\tx\tNULL\t1.0\n"
      + "2\t2\th#\t\t<SIL>\t1.0\n"
      + "2\n";
    assertEquals(utterance.replace("WORD", "foo") + utterance.replace("WORD", "bar"),
		 new String(Files.readAllBytes(out.toPath())));
  }

  /** The #optSil closing the first utterance must not take mass from the second. */
  @Test
  public void trailingSilenceEndsWithItsUtterance() throws Exception {
    String config = Models.config(tmp.getRoot(), "phones.model");
    File data = Models.write(tmp.newFile("utts.data"), "c 5, s\n#optSil 0.5\n#endUtt\nc 5, s\n#endUtt\n");
    File out = new File(tmp.getRoot(), "out.fsm");

    Classifier2FSM.main(new String[] {"-f", config, "-i", data.getPath(), "-o", out.getPath(), "-a"});

    String phones = "0\t2\taa\tNULL\t0.25\n"
      + "0\t1\tiy\tNULL\t0.375\n"
      + "0\t2\ts\tNULL\t0.375\n"
      + "1\t2\tx\tNULL\t1.0\n";
    assertEquals(phones + "2\t2\th#\t\t<SIL>\t1.0\n2\n" + phones + "2\n",
		 new String(Files.readAllBytes(out.toPath())));
  }
}
