/*
 * Holds one directed edge between two nodes, with a probability and an arbitrary data object.
 * mergeNode repoints its endpoints through the setters.
 */
package icsi.fsm;

/**
 * 
 * This is a transition between two nodes in a stochastic finite
 * state machine.*/

public class FSM_trans {
	private FSM_node m_fromNode;

	private FSM_node m_toNode;

	private double m_prob;

	private Object m_data;

	public FSM_trans(FSM_node fromNode, FSM_node toNode, double prob, Object data) {
		m_fromNode = fromNode;
		m_toNode = toNode;
		m_prob = prob;
		m_data = data;
	}

	public Object getData() {
		return m_data;
	}

	public FSM_node getFromNode() {
		return m_fromNode;
	}

	public double getProb() {
		return m_prob;
	}

	public FSM_node getToNode() {
		return m_toNode;
	}

	/**
	 * The node passes the sum of its outgoing probabilities divided by its target.
	 */
	public void normalize(double total) {
		m_prob /= total;
	}

	public void setFromNode(FSM_node node) {
		m_fromNode = node;
	}

	public void setToNode(FSM_node node) {
		m_toNode = node;
	}
}
