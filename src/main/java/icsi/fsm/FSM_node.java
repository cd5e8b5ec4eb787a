/*
 * Each node of the stochastic machine keeps its position number and two vectors of the transitions
 * entering and leaving it. transTo and transFrom each build one transition and register it on both
 * endpoints. mergeNode folds another node's edges into this one, and normalize rescales the
 * outgoing probabilities.
 */
package icsi.fsm;

import java.util.Vector;

/**
 * 
 * This class implements the node in the finite state machine.*/

public class FSM_node {
	/**
	 * Stays -1 until setNumber assigns the node's position.
	 */
	private int mNumber = -1;

	private Vector mInTrans = new Vector(2);

	private Vector mOutTrans = new Vector(2);

	public void addInTrans(FSM_trans input) {
		mInTrans.addElement(input);
	}

	public void addOutTrans(FSM_trans output) {
		mOutTrans.addElement(output);
	}

	/**
	 * Forces the transitions leading into this node to point to it.
	 */
	public void fixInTrans() {
		for (int i = 0; i < mInTrans.size(); i++)
			((FSM_trans) mInTrans.elementAt(i)).setToNode(this);
	}

	/**
	 * Forces the transitions leading from this node to point from it.
	 */
	public void fixOutTrans() {
		for (int i = 0; i < mOutTrans.size(); i++)
			((FSM_trans) mOutTrans.elementAt(i)).setFromNode(this);
	}

	public Vector getInTrans() {
		return mInTrans;
	}

	public int getNumber() {
		return mNumber;
	}

	public Vector getOutTrans() {
		return mOutTrans;
	}

	/**
	 * Appends n's incoming and outgoing transitions, then repoints every listed transition at this
	 * node, including those it already held; n's own lists are not cleared.
	 */
	public void mergeNode(FSM_node n) {
		int i;
		for (i = 0; i < n.mInTrans.size(); i++)
			mInTrans.addElement(n.mInTrans.elementAt(i));
		for (i = 0; i < n.mOutTrans.size(); i++)
			mOutTrans.addElement(n.mOutTrans.elementAt(i));
		fixInTrans();
		fixOutTrans();
	}

	public void normalize(double targ) {
		double total = 0.0;
		for (int i = 0; i < mOutTrans.size(); i++)
			total += ((FSM_trans) mOutTrans.elementAt(i)).getProb();
		// Dividing the sum by targ makes the outgoing edges sum to targ: probabilities 0.3 and 0.5
		// with targ 1.0 give total 0.8, hence 0.375 and 0.625.
		total /= targ;
		for (int i = 0; i < mOutTrans.size(); i++)
			((FSM_trans) mOutTrans.elementAt(i)).normalize(total);
	}

	public void setNumber(int number) {
		mNumber = number;
	}

	public FSM_trans transFrom(FSM_node from, double prob, Object data) {
		FSM_trans l;
		addInTrans(l = new FSM_trans(from, this, prob, data));
		from.addOutTrans(l);
		return (l);
	}

	public FSM_trans transTo(FSM_node to, double prob, Object data) {
		FSM_trans l;
		addOutTrans(l = new FSM_trans(this, to, prob, data));
		to.addInTrans(l);
		return (l);
	}
}
