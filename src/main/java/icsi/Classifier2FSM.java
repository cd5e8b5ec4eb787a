package icsi;

import icsi.fsm.FSM;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import weka.classifiers.DistributionClassifier;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
   Converts ICSI features file for Viterbi decoder that uses FSM file.

   Output of weka program.

<pre>
$ bin/weka.jar icsi.Classifier2FSM -f model61_b20 -i meeting0562.peau.dct -o testfsm
</pre>

 */

public class Classifier2FSM
{
  public Classifier2FSM(String[] options)
    throws Exception
  {
    // read options
    m_optWordSilence = Utils.getFlag('w', options);
    m_debug = Utils.getFlag('d', options);
    m_attOutput = Utils.getFlag('a', options);

    // An empty or missing -s gives "h#". The same rule applies to -S with "<SIL>".
    try {
      m_silencePhone = Utils.getOption('s', options);
      if (m_silencePhone.equals("")) {
	m_silencePhone = new String("h#");
      }
    } catch (Exception exc) {
      m_silencePhone = new String("h#");
    }
    
    try {
      m_silenceWord = Utils.getOption('S', options);
      if (m_silenceWord.equals("")) {
	m_silenceWord = new String("<SIL>");
      }
    } catch (Exception exc) {
      m_silenceWord = new String("<SIL>");
    }

    // Same for -c: a missing or unparsable value gives 0.01.
    try {
      String optString = Utils.getOption('c', options);
      m_pruneCost = new Double(optString).doubleValue();
    } catch (Exception exc) {
      m_pruneCost = 0.01;
    }

    // Utils.getOption gives "" when -p is absent. Parsing then throws and the field initializer
    // value is kept.
    try {
      String optString = Utils.getOption('p', options);
      m_defaultSilenceProb = Double.valueOf(optString).doubleValue();
    } catch (Exception exc) {
    }      

    // The config file is required and is read after all other options, so -d also covers its
    // loading.
    String configFileName = Utils.getOption('f', options);
    if (configFileName.length() != 0) {

      if (m_debug) {
	System.err.println("Options:");
	System.err.println("  config file: "+configFileName);
	System.err.println("  silence phone: "+m_silencePhone);
	System.err.println("  silence word: "+m_silenceWord);
	System.err.println("  opt word silence: "+m_optWordSilence);
	System.err.println("  default silence prob: "+m_defaultSilenceProb);
	System.err.println("  pruning less than: "+m_pruneCost);
      }

      readClassifiers(configFileName);
    } else {
      throw new Exception("Name of config file not provided");
    }
  }

  public static void main(String[] args)
  {
    try {
      Classifier2FSM fsmMaker = new Classifier2FSM(args);
      
      // process dct files
      String dctFileName = Utils.getOption('i', args);
      String fsmFileName = Utils.getOption('o', args);
      if (dctFileName.length() == 0) {
	throw new Exception("Name of data file not provided");
      }
      fsmMaker.processData(dctFileName, fsmFileName);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public void processData(String dctFileName, String fsmFileName)
    throws Exception
  {
    InputStreamReader dctReader = new FileReader(dctFileName);
    BufferedReader dataLineReader = new BufferedReader(dctReader);
    String dataLine = null;
    FSM silenceFSM = null;
    double silenceProb = 0.0;
    FSM thisFSM = null;
    String word = null;

    Writer fsmWriter = null;

    // An empty or "-" output name writes to standard output.
    if ((fsmFileName.equals("")) || (fsmFileName.equals("-"))) {
	fsmWriter = new OutputStreamWriter(System.out);
    } else {
	fsmWriter = new FileWriter(fsmFileName);
    }

    //
    // Read line, e.g. data line, #endUtt, #word, etc.
    //
    while((dataLine = dataLineReader.readLine()) != null) {

      if (dataLine.startsWith("#endUtt")) {
	//
	// end of an utterance
	//
	if (thisFSM != null) {
	  // With -w, an utterance always ends with an optional silence. It has weight 1.0 when no
	  // #optSil or #word set one up.
	  if ((m_optWordSilence) && (silenceFSM == null)) {
	    // Labels use the form "phone\t+word", like the word labels on phones.
	    silenceFSM = new FSM(m_silencePhone + "\t+" + m_silenceWord, 1.0, true);
	  }
	  if (silenceFSM != null) {
	    silenceFSM.normalize(); // normalize to make sure all arcs have 1.0 prob just in case
	    thisFSM.append(silenceFSM);
	    silenceFSM = null;
	    silenceProb = 0.0;
	  }
	  thisFSM.setAttOutput(m_attOutput);
	  fsmWriter.write(thisFSM.toString());
	  fsmWriter.flush();
	  thisFSM = null;
	}
      }
      else if (dataLine.startsWith("#optSil")) {
	StringTokenizer theStrToker = new StringTokenizer(dataLine, " \t");
	theStrToker.nextToken(); // dump first token
	if (theStrToker.hasMoreTokens()) {
	  silenceProb = Double.valueOf(theStrToker.nextToken()).doubleValue();
	} else {
	  // "#optSil" with no value falls back to the -p default, 0.01 unless set.
	  silenceProb = m_defaultSilenceProb;
	}
	silenceFSM = new FSM(m_silencePhone + "\t+" + m_silenceWord, silenceProb, true);
      }
      else if (dataLine.startsWith("#word")) {
	StringTokenizer theStrToker = new StringTokenizer(dataLine, " \t");
	theStrToker.nextToken(); // dump first token
	if (theStrToker.hasMoreTokens()) {
	  word = theStrToker.nextToken();
	} else {
	  throw new Exception("#word directive seen with no word in "+dctFileName);
	}
	// With -w, each #word not preceded by #optSil gets an optional silence at the default
	// probability.
	if ((m_optWordSilence) && (silenceFSM == null)) {
	  silenceFSM = new FSM(m_silencePhone + "\t+" + m_silenceWord, m_defaultSilenceProb, true);
	  silenceProb = m_defaultSilenceProb;
	}
      }
      else if (dataLine.startsWith("##") || dataLine.trim().equals("")) {
	// comment line, or blank line - skip
      }
      else {
	//
	// data line
	//
	StringTokenizer theStrToker = new StringTokenizer(dataLine, " \t,");
	if (theStrToker.hasMoreTokens()) {
	  String classifierName = theStrToker.nextToken();
	  // Names are those from the first column of the config file. An unknown name stops the whole
	  // run.
	  Integer indexObj = (Integer)m_ClassifierHash.get(classifierName);
	  if (indexObj != null) {
	    // found index
	  } else {
	    throw new Exception("Unknown classifier "+classifierName+" in file "+dctFileName);
	  }
	  int index = indexObj.intValue();

	  //
	  // set up instance
	  //
	  Instances classifierHeader = m_ClassifierHeaders[index];
	  // The data line must give a value for every attribute, the class attribute included. A value
	  // too many or too few throws.
	  Instance toClassify = new Instance(classifierHeader.numAttributes());
	  toClassify.setDataset(classifierHeader);

	  int attrIndex = 0;
	  while(theStrToker.hasMoreTokens()) {
	    // Checked before taking a token, so an extra value is reported rather than indexed past
	    // the header.
	    if (attrIndex == classifierHeader.numAttributes()) {
	      throw new Exception("Too many attibutes for classifier "+
				  m_ClassifierNames[index]+" in file "+dctFileName);
	    }
	    String attrVal = theStrToker.nextToken();

	    //
	    // Set attribute value
	    //
	    if (classifierHeader.attribute(attrIndex).isNumeric()) {
	      try {
		toClassify.setValue(attrIndex, Double.valueOf(attrVal).doubleValue());
	      } catch(Exception exc) {
		System.err.println("exception: "+exc.getMessage());
		System.err.println("  classifier: "+m_ClassifierNames[index]);
		System.err.println("  attribute: "+classifierHeader.attribute(attrIndex).name());
		System.err.println("  value: "+attrVal);
		throw exc;
	      }
	    } else {
	      try {
		toClassify.setValue(attrIndex, attrVal);
	      } catch(Exception exc) {
		System.err.println("exception: "+exc.getMessage());
		System.err.println("  classifier: "+m_ClassifierNames[index]);
		System.err.println("  attribute: "+classifierHeader.attribute(attrIndex).name());
		System.err.println("  value: "+attrVal);
		throw exc;
	      }
	    }

	    attrIndex++;
	  }
	  if (attrIndex != classifierHeader.numAttributes()) {
	    throw new Exception("Too few attibutes for classifier "+
				m_ClassifierNames[index]+" in file "+dctFileName);
	  }		    

	  //
	  // Do classification
	  //
	  double[] distribution = m_Classifiers[index].distributionForInstance(toClassify);

	  //
	  // Construct FSM, pruning when necessary
	  //
	  FSM phoneFSM = null;
	  // maxProb is tracked on the raw scores before pruning, so the top class is still known if
	  // every class falls at or under m_pruneCost and is zeroed.
	  double maxProb = 0.0;
	  int maxProbIndex = 0;
	  double totalProb = 0.0;
	  for (int i=0; i<classifierHeader.numClasses(); i++) {
		if (distribution[i] > maxProb) {
			maxProb = distribution[i];
			maxProbIndex = i;
		}
	    if (distribution[i] <= m_pruneCost) {
	      distribution[i] = 0.0; // assure pruned
	    } else {
	      totalProb += distribution[i];
	    }
	  }
	  // Only when every class was pruned; the top class is then given all the mass. If all scores
	  // are 0.0, maxProbIndex stays 0.
	  if (totalProb == 0.0) {
		// more safety - say that most likely symbol has prob of 1.0
		distribution[maxProbIndex] = 1.0;
		totalProb = 1.0;
	  }
	  // Example with m_pruneCost 0.01 and scores {0.6, 0.395, 0.005}: totalProb is 0.995, giving
	  // {0.603, 0.397, 0}. Kept values only grow here, so the test below drops exactly the classes
	  // zeroed above.
	  for (int i=0; i<classifierHeader.numClasses(); i++) {
	    distribution[i] = distribution[i] / totalProb; // normalize away pruned values
	    if (!(distribution[i] <= m_pruneCost)) {
	      //
	      // Make FSM for the phone
	      //
	      Vector labels = new Vector(3); // make outonly FSM
	      // A class value such as "a_b_c" becomes the labels "a", "b", "c". Only the first one
	      // carries the word output.
	      StringTokenizer symLabelToker = 
		new StringTokenizer(classifierHeader.classAttribute().value(i), "_");
	      if (word != null) {
		labels.addElement(symLabelToker.nextToken() + '\t' + '+' + word);
	      } else {
		labels.addElement(symLabelToker.nextToken());
	      }
	      while (symLabelToker.hasMoreTokens()) {
		labels.addElement(symLabelToker.nextToken());
	      }

	      FSM tempFSM = new FSM(labels, distribution[i]);

	      if (phoneFSM == null) {
		phoneFSM = tempFSM;
	      } else {
		phoneFSM.addParallel(tempFSM);
	      }
	    }
	  }
	  // word label should only be written once per word
	  word = null;

	  //
	  // Construct utterance FSM
	  //
	  if (phoneFSM != null) {
	    // The phone branches share what is left after the optional silence. With silenceProb 0.01
	    // they get 0.99.
	    phoneFSM.normalize(1.0 - silenceProb);

	    // A pending silence from #optSil or #word is put in front of this phone, so it can only
	    // occur before the first phone of a word.
	    if (silenceFSM != null) {
	      //
	      // should be preceding this phone's FSM
	      //
	      silenceFSM.append(phoneFSM);
	      phoneFSM = silenceFSM;
	      silenceFSM = null;
	      // Later phones in the same word are normalized to the full 1.0.
	      silenceProb = 0.0; // flag says no longer valid
	    }

	    if (thisFSM == null) {
	      thisFSM = phoneFSM;
	    } else {
	      thisFSM.append(phoneFSM);
	    }
	  } else {
	    throw new Exception("NULL FSM resulted from data "+dataLine);
	  }

	} else {
	  throw new Exception("Bad format of file "+dctFileName);
	}
	
      }
    }
    dctReader.close(); // close input here, but not output in case it is STDOUT

    // The input ended inside an utterance. It is closed the same way as at #endUtt, but after a
    // warning.
    if (thisFSM != null) {
      // FSM wasn't closed, so do it
      System.err.println("Warning: data file " + dctFileName + " does not end with #endUtt");
	  if ((m_optWordSilence) && (silenceFSM == null)) {
	    silenceFSM = new FSM(m_silencePhone + "\t+" + m_silenceWord, 1.0, true);
	  }
	  if (silenceFSM != null) {
	    silenceFSM.normalize(); // normalize to make sure all arcs have 1.0 prob just in case
	    thisFSM.append(silenceFSM);
	  }
      thisFSM.setAttOutput(m_attOutput);
      fsmWriter.write(thisFSM.toString());
      fsmWriter.flush();
     }

    // Only a file writer is closed, so System.out stays open for the caller.
    if (fsmWriter instanceof FileWriter) {
      fsmWriter.close();
    }
  }

  public void readClassifiers(String configFileName)
    throws Exception
  {
    InputStreamReader cfgReader = new FileReader(configFileName);
    BufferedReader cfgLineReader = new BufferedReader(cfgReader);
    String cfgLine = null;
    Vector nameVector = new Vector(50);
    Vector modelFileVector = new Vector(50);
    Vector arffFileVector = new Vector(50);
    m_ClassifierHash = new Hashtable(100);

    if (m_debug) {
      System.err.println("Reading config file "+configFileName);
    }

    //
    // Read config file, and classifier info that is there
    //
    while((cfgLine = cfgLineReader.readLine()) != null) {
      // Each config line needs three fields: name, serialized model file and ARFF header file. A
      // blank line throws.
      StringTokenizer cfgWordToker = new StringTokenizer(cfgLine, " \t,");
      if (cfgWordToker.hasMoreTokens()) {
	nameVector.addElement(cfgWordToker.nextToken());
	// Index equals the line position. A repeated name maps to its last line, and earlier models
	// with that name are still loaded but never used.
	m_ClassifierHash.put(nameVector.lastElement(),
			     new Integer((nameVector.size() - 1)));
      } else {
	throw new Exception("Couldn't find classifier name in "+configFileName);
      }
      if (cfgWordToker.hasMoreTokens()) {
	modelFileVector.addElement(cfgWordToker.nextToken());
      } else {
	throw new Exception("Couldn't find classifier file for "+
			    nameVector.lastElement()+
			    " in "+configFileName);
      }
      if (cfgWordToker.hasMoreTokens()) {
	arffFileVector.addElement(cfgWordToker.nextToken());
      } else {
	throw new Exception("Couldn't find classifier ARFF file for "+
			    nameVector.lastElement()+
			    " in "+configFileName);
      }
    }
    cfgReader.close();

    int numClassifiers = nameVector.size();

    //
    // Convert vectors to arrays
    //
    m_ClassifierNames = new String[numClassifiers];
    nameVector.copyInto(m_ClassifierNames);
    m_ClassifierFiles = new String[numClassifiers];
    modelFileVector.copyInto(m_ClassifierFiles);
    m_ClassifierARFFs = new String[numClassifiers];
    arffFileVector.copyInto(m_ClassifierARFFs);
    
    m_Classifiers = new DistributionClassifier[numClassifiers];
    m_ClassifierHeaders = new Instances[numClassifiers];

    //
    // Read classifier models
    //
    for(int i=0; i<numClassifiers; i++) {
      if (m_debug) {
	System.err.print("Reading classifier "+m_ClassifierNames[i]+
			 " ("+m_ClassifierFiles[i]+")...");
      }

      InputStream modelStream = new FileInputStream(m_ClassifierFiles[i]);

      // if file is gzip'ed, uncompress it on the fly
      if (m_ClassifierFiles[i].endsWith(".gz")) {
	modelStream = new GZIPInputStream(modelStream);
      }

      ObjectInputStream objStream = new ObjectInputStream(modelStream);
      m_Classifiers[i] = (DistributionClassifier)objStream.readObject();
      objStream.close();

      if (m_debug) {
	System.err.println("done.");
      }

      // read ARFF header
      InputStreamReader arffReader = new FileReader(m_ClassifierARFFs[i]);
      // Capacity 0 reads only the header, enough to build instances for the classifier.
      m_ClassifierHeaders[i] = new Instances(arffReader, 0); // just read header
      // The class is taken to be the last attribute of each ARFF header.
      m_ClassifierHeaders[i].setClassIndex(m_ClassifierHeaders[i].numAttributes()-1);
      arffReader.close();
    }
  }

  private DistributionClassifier[] m_Classifiers = null;
  private String[] m_ClassifierNames = null;
  private String[] m_ClassifierFiles = null;
  private Hashtable m_ClassifierHash = null; // name->index
  private String[] m_ClassifierARFFs = null;
  private Instances[] m_ClassifierHeaders = null;

  /** output phone symbol for silence */
  private String m_silencePhone = null;
  /** word name to output if optional word silence required */
  private String m_silenceWord = null;
  /** default silence probability if none given in input */
  private double m_defaultSilenceProb = 0.01;
  /** flag controlling whether word-silence acceptor should (optionally) be put
      before each word and at utterance end */
  private boolean m_optWordSilence = false;
  /** flag controlling amount of debugging */
  private boolean m_debug = false;
  /** flag controlling whether text output is "Complex AT&T format FSM" or
      "simplified FSM" compatible with Viterbi decoder. */
  private boolean m_attOutput = false;
  /** cost of pruning - drop any phones with probabilities not above
      this. Renormalize (if any values are dropped). */
  private double m_pruneCost = 0.01;
}
