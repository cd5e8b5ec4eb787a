package icsi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.zip.GZIPOutputStream;

import weka.classifiers.Classifier;
import weka.classifiers.j48.J48;
import weka.core.Instances;

/** Trains a small phone classifier and writes the files that the programs read. */
class Models {

  /** At f=1 the tree gives aa 0.5, iy_x 0.25, s 0.25; at f=5 aa 0.25, iy_x 0.375, s 0.375. */
  static final String ARFF = "@relation phones\n"
    + "@attribute f numeric\n"
    + "@attribute phone {aa,iy_x,s}\n"
    + "@data\n"
    + "1,aa\n1,aa\n1,iy_x\n1,s\n"
    + "5,aa\n5,aa\n5,iy_x\n5,iy_x\n5,iy_x\n5,s\n5,s\n5,s\n";

  /** Writes the ARFF file, the model (gzip'ed when its name ends with .gz) and the config
      line "c model arff" into dir; returns the config file's path. */
  static String config(File dir, String modelName) throws Exception {
    J48 tree = new J48();
    tree.setUnpruned(true);
    tree.setMinNumObj(1);
    return config(dir, modelName, tree);
  }

  /** The same, with the given classifier trained on the ARFF data. */
  static String config(File dir, String modelName, Classifier classifier) throws Exception {
    File arff = write(new File(dir, "phones.arff"), ARFF);
    Instances data = new Instances(new StringReader(ARFF));
    data.setClassIndex(data.numAttributes() - 1);
    classifier.buildClassifier(data);
    File model = new File(dir, modelName);
    OutputStream os = new FileOutputStream(model);
    if (modelName.endsWith(".gz")) {
      os = new GZIPOutputStream(os);
    }
    ObjectOutputStream oos = new ObjectOutputStream(os);
    oos.writeObject(classifier);
    oos.close();
    return write(new File(dir, "phones.config"), "c " + model + " " + arff + "\n").getPath();
  }

  static File write(File file, String text) throws Exception {
    FileWriter writer = new FileWriter(file);
    writer.write(text);
    writer.close();
    return file;
  }
}
