/*
 * Stand-in for weka.classifiers.DistributionClassifier of Weka 3.2, which no
 * registry serves. Only the member that icsi calls: a classifier that gives a
 * class distribution for an instance.
 */
package weka.classifiers;

import weka.core.Instance;

public interface DistributionClassifier {

  /** Returns the probability of each class value for the instance. */
  double[] distributionForInstance(Instance instance) throws Exception;
}
