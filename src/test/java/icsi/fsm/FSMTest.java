package icsi.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

public class FSMTest {

  /** FSM.main joins two branches in parallel, appends a third machine and normalizes. */
  @Test
  public void mainPrintsJoinedMachineBeforeAndAfterNormalizing() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(bytes));
    try {
      FSM.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String[] machines = bytes.toString().split("\n\n");
    String raw = machines[0] + "\n";
    String normalized = machines[1] + "\n";
    // Both branches leave the root and meet at state 7, where the appended "to be run" starts.
    assertTrue(raw.startsWith("EFG\n# number of states\n11\n# defn of state 0\n0\t2\n"
			      + "1\t0.3\tthis\n4\t0.5\tthis\n"));
    assertTrue(raw.contains("# defn of state 3\n3\t1\n7\t1.0\ttest\n"));
    assertTrue(raw.contains("# defn of state 6\n6\t1\n7\t1.0\ttest\n"));
    assertTrue(raw.contains("# defn of state 7\n7\t1\n8\t0.4\tto\n"));
    assertTrue(raw.endsWith("# defn of state 10\n10\t0\n"));
    assertTrue(normalized.contains("0\t2\n1\t0.37499999999999994\tthis\n4\t0.625\tthis\n"));
    assertTrue(normalized.contains("# defn of state 7\n7\t1\n8\t1.0\tto\n"));
  }

  /** The empty machine's root stays state 0 and the branch ends in the last state. */
  @Test
  public void addParallelToEmptyMachineGivesTheBranch() {
    Vector keys = new Vector();
    keys.addElement("a");
    keys.addElement("b");
    FSM empty = new FSM();
    empty.addParallel(new FSM(keys, 0.5));
    assertEquals(new FSM(keys, 0.5).toString(), empty.toString());
  }
}
