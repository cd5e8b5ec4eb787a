/*
 * Stand-in for weka.classifiers.j48.J48 of Weka 3.2, which no registry serves.
 * The C4.5 tree of weka-stable (weka.classifiers.trees.J48) does the real work;
 * this class gives it the old name and the DistributionClassifier type.
 */
package weka.classifiers.j48;

import weka.classifiers.DistributionClassifier;

public class J48 extends weka.classifiers.trees.J48
  implements DistributionClassifier {
}
