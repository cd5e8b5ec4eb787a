package icsi.fsm;

import java.util.Vector;

/**
 * 
 * This is a stochastic finite state machine; a state machine with transitions
 * which carry probabilities. Because the machine has probabilities on them, the
 * output for an input is not deterministic.
 * 
 */

public class FSM {
	/**
	 * Index 0 is always the root and the last element the tail; addParallel and append find them
	 * by position rather than through m_root and m_tail.
	 */
	private Vector m_nodes = null;

	private Vector m_trans = null;

	// nodes
	private FSM_node m_root; /* single entry-point into the machine */

	private FSM_node m_tail; /* single exit-point from the machine */

	/**
	 * When set, toString writes one tab-separated line per transition instead of the EFG layout.
	 */
	private boolean m_attOutput = false;

	/**
	 * Constructs an empty machine with only root/tail.
	 */
	public FSM() {
		m_nodes = new Vector(1);
		m_trans = new Vector(1);
		m_nodes.addElement(m_root = new FSM_node());
		// With a single node, the entry point and the exit point are the same node.
		m_tail = m_root;
	}

	/**
	 * Constructs a simple, linear machine with two states and an associated key.
	 */
	public FSM(Object key, double prob) {
		m_nodes = new Vector(2);
		m_trans = new Vector(2);
		m_nodes.addElement(m_root = new FSM_node());
		m_nodes.addElement(m_tail = new FSM_node());
		m_trans.addElement(m_root.transTo(m_tail, prob, key));
	}

	/**
	 * Constructs a simple, linear machine with two states and an associated key,
	 * or, when link is set, a single state whose transition loops back to itself.
	 */
	public FSM(Object o, double prob, boolean link) {
		if (link) {
			m_nodes = new Vector(1);
			m_trans = new Vector(1);

			m_nodes.addElement(m_root = new FSM_node());
			m_tail = m_root;

			m_trans.addElement(m_root.transTo(m_tail, prob, o));
		} else {
			m_nodes = new Vector(2);
			m_trans = new Vector(2);
			m_nodes.addElement(m_root = new FSM_node());
			m_nodes.addElement(m_tail = new FSM_node());
			m_trans.addElement(m_root.transTo(m_tail, prob, o));
		}
	}

	/**
	 * Constructs a linear machine from a vector of keys.
	 */
	public FSM(Vector keys, double prob) {
		// n keys need n+1 nodes. Four keys give five nodes and four transitions with probabilities
		// prob, 1, 1, 1. With no keys, the machine is one node that is both root and tail.
		m_nodes = new Vector(keys.size() + 1);
		m_trans = new Vector(keys.size() + 1);
		for (int i = 0; i <= keys.size(); i++) {
			// Each new node becomes the tail in turn, so the last node built is left as m_tail.
			m_nodes.addElement(m_tail = new FSM_node());
		}
		m_root = (FSM_node) m_nodes.elementAt(0);
		for (int i = 0; i < keys.size(); i++) {
			m_trans.addElement(((FSM_node) m_nodes.elementAt(i)).transTo(
					(FSM_node) m_nodes.elementAt(i + 1), i == 0 ? prob : 1.0,
					keys.elementAt(i)));
		}
	}

	/**
	 * Adds the machine in parallel with this one.
	 */
	public void addParallel(FSM fsm) {
		int i;
		// Works on a clone so the argument keeps its own nodes and transitions.
		FSM copy = (FSM) fsm.clone();
		// A single node is both root and tail; give the tail its own last node so the copy's
		// inner nodes go between them.
		if (m_nodes.size() == 1)
			m_nodes.addElement(m_tail = new FSM_node());
		// merge nodes
		for (i = 1; i < copy.m_nodes.size() - 1; i++) {
			m_nodes.insertElementAt(copy.m_nodes.elementAt(i), m_nodes
					.size() - 1);
		}

		// merge transitions
		for (i = 0; i < copy.m_trans.size(); i++) {
			m_trans.insertElementAt(
					copy.m_trans.elementAt(i), m_trans.size());
		}
		((FSM_node) m_nodes.firstElement())
				.mergeNode((FSM_node) copy.m_nodes.firstElement());
		((FSM_node) m_nodes.lastElement()).mergeNode((FSM_node) copy.m_nodes
				.lastElement());
	}

	/**
	 * Appends the machine after this one.
	 */
	public void append(FSM fsm) {
		int i;
		FSM copy = (FSM) fsm.clone();
		// The tail is read before nodes are added, since the copy's tail becomes the new last
		// element.
		FSM_node tail = (FSM_node) m_nodes.lastElement();
		// merge nodes
		for (i = 1; i < copy.m_nodes.size(); i++) {
			m_nodes.addElement(copy.m_nodes.elementAt(i));
		}

		numberNodes(); // make sure numbers are corrrect

		for (i = 0; i < copy.m_trans.size(); i++)
			m_trans.addElement(copy.m_trans.elementAt(i));
		// The old tail takes over the copy root's transitions and becomes an interior node.
		tail.mergeNode((FSM_node) copy.m_nodes.firstElement());
	}

	public synchronized Object clone() {
		FSM copy = new FSM();
		// Node numbers must equal positions, because each transition is rebuilt between the nodes
		// at the same indices in the copy.
		numberNodes();

		// clone nodes
		for (int i = 1; i < m_nodes.size(); i++) {
			// Starts at 1 because the new FSM already holds its root, which gives the copy the
			// same node count.
			copy.m_nodes.addElement(new FSM_node());
		}

		// clone links
		for (int i = 0; i < m_trans.size(); i++) {
			FSM_trans l = (FSM_trans) m_trans.elementAt(i);

			FSM_node from = l.getFromNode();
			FSM_node to = l.getToNode();

			FSM_node fromcopy = (FSM_node) copy.m_nodes.elementAt(from.getNumber());
			FSM_node tocopy = (FSM_node) copy.m_nodes.elementAt(to.getNumber());

			// are we guarenteed that toNode has same transitions to inputs?
			copy.m_trans.addElement(fromcopy.transTo(tocopy, l.getProb(), l
					.getData()));
		}
		return copy;
	}

	/*
	 * I use main to provide short examples of how things
	 * can be built so that these can be tested and studied
	 * independently.
	 */
	static public void main(String[] args) {
		Vector vector = new Vector(4);
		vector.addElement("this");
		vector.addElement("is");
		vector.addElement("a");
		vector.addElement("test");
		FSM first = new FSM(vector, 0.3);
		Vector vector2 = new Vector(4);
		vector2.addElement("this");
		vector2.addElement("is");
		vector2.addElement("another");
		vector2.addElement("test");
		FSM second = new FSM(vector2, 0.5);
		first.addParallel(second);
		Vector vector3 = new Vector(3);
		vector3.addElement("to");
		vector3.addElement("be");
		vector3.addElement("run");
		FSM third = new FSM(vector3, 0.4);
		first.append(third);
		System.out.println(first);
		// The root edges 0.3 and 0.5 become 0.375 and 0.625. The single 0.4 edge leaving the
		// joined tail becomes 1.0.
		first.normalize();
		System.out.println(first);
	}

	/**
	 * Scales the edges leaving each node so that they sum to one.
	 */
	public void normalize() {
		normalize(1.0);
	}

	/**
	 * Scales the edges leaving each node so that they sum to one; the edges
	 * leaving the root sum to the given value instead.
	 */
	public void normalize(double targ) {
		int i;
		for (i = 0; i < m_nodes.size(); i++) {
			((FSM_node) m_nodes.elementAt(i)).normalize(i == 0 ? targ : 1.0);
		}
	}

	/***************************************************************************
	 * Numbers the nodes in the order that they are stored in the machine.
	 */
	protected void numberNodes() {
		for (int i = 0; i < m_nodes.size(); i++)
			((FSM_node) m_nodes.elementAt(i)).setNumber(i);
	}

	public void setAttOutput(boolean b) {
		m_attOutput = b;
	}

	public String toFullString() {
		StringBuffer results = new StringBuffer(toString());
		results.append("\n");
		results.append(m_nodes.size() + " nodes currently registered\n");
		results.append(m_trans.size() + " trans currently registered\n");
		for (int i = 0; i < m_trans.size(); i++) {
			FSM_trans l = (FSM_trans) m_trans.elementAt(i);
			results.append("  from " + l.getFromNode().getNumber());
			results.append(" to " + l.getToNode().getNumber());
			results.append(" with prob " + l.getProb());
			results.append(" and data " + l.getData() + "\n");
		}
		return (results.toString());
	}

	/**
	 * Provides a string representation of this FSM. The format of this is: first
	 * line contains EFG, third line the number of states; then each state is
	 * listed by number with the number of transitions leaving it, followed by one
	 * line per transition with the target node, the probability, and the output
	 * string (Object.toString). With AT&T output set, one line per transition is
	 * written instead, followed by the number of the final node.
	 */
	public String toString() {
		StringBuffer result;
		if (m_attOutput) {
			// Targets are printed by number, so the numbers must match positions first.
			numberNodes();

			result = new StringBuffer("");
			for (int i = 0; i < m_nodes.size(); i++) {
				FSM_node n = (FSM_node) m_nodes.elementAt(i);
				for (int j = 0; j < n.getOutTrans().size(); j++) {
					FSM_trans l = (FSM_trans) n.getOutTrans().elementAt(j);
					result.append(i + "\t" + l.getToNode().getNumber() + "\t");
					String s = l.getData().toString();
					// Data of the form input+output is split at the first '+', so "a+b" gives the
					// columns a and b. Without a '+', the output column is NULL.
					int plus = s.indexOf('+');
					if (plus == -1) {
						result.append(s + "\tNULL\t");
					} else {
						result.append(s.substring(0, plus) + "\t" + s.substring(plus + 1, s.length()) + "\t");
					}
					result.append(l.getProb() + "\n");
				}
			}
			// The final state is the last node, whose number is size minus one.
			result.append(m_nodes.size() - 1);
			result.append("\n");
		} else {
			result = new StringBuffer("EFG\n");
			result.append("# number of states\n");
			result.append(m_nodes.size() + "\n");
			numberNodes();

			for (int i = 0; i < m_nodes.size(); i++) {
				FSM_node n = (FSM_node) m_nodes.elementAt(i);
				result.append("# defn of state " + i + "\n");
				result.append(i + "\t" + n.getOutTrans().size() + "\n");
				for (int j = 0; j < n.getOutTrans().size(); j++) {
					FSM_trans l = (FSM_trans) n.getOutTrans().elementAt(j);
					result.append(l.getToNode().getNumber() + "\t" + l.getProb() + "\t" + l.getData() + "\n");
				}
			}
		}
		return (result.toString());
	}
}
