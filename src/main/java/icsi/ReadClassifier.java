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
import weka.classifiers.j48.J48;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/** 
 *  Read classifiers, score data with them and produce FSMs.
 *  <p>
 *  First read a config file of the following form:
 *  <pre>
 *  ------
 *  alv1 ../foo/bar.model ../foo/bar.arff
 *  aww ../foo/bar2.model ../foo/bar2.arff
 *  ------
 *  </pre>
 *  <p> Then read data or a list of features.  They must be in the
 *  following format:
 *  <pre>
 *  dataFormat := (line)*
 *  line := "#word word" | "#optSil" (prob)? | "#endUtt" | "##..." | classname classprob
 *  classprob := attrval (, attrval)*
 *
 *  ------
 *  ##
 *  classifer1 attrval1,  attrval2, attrval3, attrval4
 *  ##
 *  #optSil 0.1
 *  #word hoo
 *  ##
 *  classifer1 attrval1,  attrval2, attrval3, attrval4
 *  classifer2 attrval1,  attrval2, attrval3, attrval4, attrval5, attrval6
 *  #endUtt
 *  #word bar
 *  ##
 *  classifer1 attrval1,  attrval2, attrval3, attrval4
 *  classifer2 attrval1,  attrval2, attrval3, attrval4, attrval5, attrval6
 *  #endUtt
 *  ------
 *  </pre>
 *  <p>
 *
 *  Data are taken in turn from the given data file until exhausted.
 *  A line beginning with "##", or a blank line, is skipped; "##" may
 *  be used to mark a boundary, usually a phone boundary.  <p>
 *
 *  For each classifier/class pair, if it reports a probability greater than
 *  minProbability (0.01), then it becomes
 *  a branch from this node to the next node in the FSA.  <p>
 *
 *  A line beginning with 'classname (classprob)' is taken to be a data point.
 *  In the case, the classifier is "run" on the data point, the distribution
 *  computed, and an FSM produced.  The FSM will look like
 *  <pre>
 *      --&gt; state
 *                 class1
 *      state ---------------&gt; otherState
 *                class2
 *      state ---------------&gt; otherState
 *  </pre>
 *  <p>
 *
 *  A line beginning with a class not known to the given ReadClassifier
 *  is fatal.  <p>
 *
 *  This line indicates that the previously process data is a complete
 *  utterance:
 *  <pre>
 *  #endUtt
 *  </pre>
 *  and should be ended.  It allows the concatenation of multiple utterances
 *  from the same data file.
 *  <p>
 *
 *  The optional "#optSil prob" or "#optSil" line inserts an optional
 *  silence before the next data point.  The number after "#optSil" becomes
 *  the probability of the silence; without it the default silence
 *  probability is used.
 *  <p>
 *
 *  Whenever an utterance is complete (at "#endUtt" or at the end of the file), 
 *  its FSM goes to the output.  If no output filename is given, or the filename is "-", 
 *  then the FSMs go to standard output.
 *  <p>
 *
 *  Parameters:                          <br> <br>
 *  -f configFile.dat        
 *  <br>Set file with classifier definitions
 *
 *  -i dataFile.dat
 *  <br>File with data points to be scored
 *
 *  -o outputFile
 *  <br>An outputFile to put the FSM for this run.
 *  <br>Default is stdout.
 *
 *  -p silenceProbability 
 *  <br>Default probability of an optional silence
 *  <br>Default is 0.01
 *
 *  -s silencePhone
 *  <br>Phone to use for optional silence
 *  <br>Default silence phone is "h#"
 *
 *  -S silenceWord
 *  <br>Word to use for optional silence
 *  <br>Default silence word is "&lt;SIL&gt;"
 *
 *  -d
 *  <br>Turn on debugging
 *
 *  -w         
 *  <br>Add an optional silence before each word and at the end
 *  of each utterance, even without "#optSil"
 *
 */



public class ReadClassifier {
    
    // all the classifiers, their names and their files
    private DistributionClassifier[] m_Classifiers;
    /**
     * These arrays run parallel to m_Classifiers. m_ClassifierHash maps a name to their shared
     * index.
     */
    private String[] m_ClassifierNames;
    private String[] m_ClassifierFiles;
    private Hashtable m_ClassifierHash;
    
    // ARFF info
    private String[] m_ClassifierARFFs;
    private Instances[] m_ClassifierHeaders;

    // labels used for optional silence
    private String m_silencePhone;
    private String m_silenceWord;
    // default probability of a $silencePhone being observed anywhere
    // (can be overridden); can be zero
    private double m_defaultSilenceProb = 0.01;
    
    // flag if optional silence is to be added before each word and at
    // the end of each utterance, even without #optSil
    private boolean m_optWordSilence = false; 
    
    // turn on debugging
    private boolean m_debug = false;

    /**
     *  Build a new classifer engine using all the options
     *  on the command line.
     */
    public ReadClassifier(String[] options) throws Exception {
	
	// Flags are read first so that debug output below reflects them.
	m_optWordSilence = Utils.getFlag('w', options);
	m_debug = Utils.getFlag('d', options);
	// A missing or empty -s value falls back to "h#". So does an option given without a value,
	// which throws inside getOption.
	try {
	    m_silencePhone = Utils.getOption('s', options);
	    if (m_silencePhone.equals("")) {
		m_silencePhone = new String("h#");
	    }
	} catch (Exception ex) {
	    m_silencePhone = new String("h#");
	}
	try {
	    m_silenceWord = Utils.getOption('S', options);
	    if (m_silenceWord.equals("")) {
		m_silenceWord = new String("<SIL>");
	    }
	} catch (Exception ex) {
	    m_silenceWord = new String("<SIL>");
	}

	// A missing or non-numeric -p keeps the 0.01 default. A value of zero is allowed.
	try {
	    String str = Utils.getOption('p',options);
	    m_defaultSilenceProb = Double.valueOf(str).doubleValue();
	} catch (Exception e) {
	    // A problem just leaves the default value in place
	}

	// The config file is required. Without it no classifiers are loaded and construction fails.
	String configFile = Utils.getOption('f', options);
	if (configFile.length() != 0) {
	    if (m_debug) {
		System.err.println("Options:");
		System.err.println("  config file: "+configFile);
		System.err.println("  silence phone: "+m_silencePhone);
		System.err.println("  silence word: "+m_silenceWord);
		System.err.println("  opt word silence: "+m_optWordSilence);
		System.err.println("  default silence prob: "+m_defaultSilenceProb);
	    }
	    readClassifiers(configFile);
	} else {
	    throw new Exception("Name of config file not provided");
	}
    }

    /** 
     * Read the classifiers from this configFile.
     * <p> configFile format is
     * <pre>
     *  <i>name</i> <i>cfrFile</i> <i>arffFile</i>
     *
     *  it loads each classifier and the header of its ARFF file.
     * </pre>
     */
    public void readClassifiers(String configFile) throws Exception {
	FileReader reader = new FileReader(configFile);
	BufferedReader buff = new BufferedReader(reader);
	String line;

	Vector names = new Vector(50);
	Vector files = new Vector(50);
	Vector ARFFs = new Vector(50);


	m_ClassifierHash = new Hashtable(100);

	System.err.println("Hello world, value of m_debug is "+m_debug);
	if (m_debug) {
	    System.err.println("Reading config file "+configFile);
	}

	// Each config line needs at least three tokens, so a blank line throws. Tokens after the third
	// are ignored.
	while ((line = buff.readLine()) != null) {
	// get classname
	    StringTokenizer st = new StringTokenizer(line," \t,");
	    if (st.hasMoreTokens()) {
		names.addElement(st.nextToken());
		// A duplicate name overwrites the earlier hash entry. Data lines then reach the later
		// classifier, although both are loaded.
		m_ClassifierHash.put(names.lastElement(),
				     new Integer(names.size()-1));
	    } else {
		throw new Exception("Couldn't find classifier name in "+
			      configFile);
	    }
	    
	    // get class model
	    if (st.hasMoreTokens()) {
		files.addElement(st.nextToken());
	    } else {
		throw new Exception(
		    "Couldn't find classifier file for "+names.lastElement()+
		    " in "+configFile);
	    }

	    // get ARFF header file
	    if (st.hasMoreTokens()) {
		ARFFs.addElement(st.nextToken());
	    } else {
		throw new Exception(
		    "Couldn't find classifier ARFF file for "+names.lastElement()+
		    " in "+configFile);
	    }
	}
	buff = null;
	reader.close();
	reader = null;

	// make up the arrays
	int numClassifiers = names.size();
	m_ClassifierNames = new String[numClassifiers];
	names.copyInto(m_ClassifierNames);
	
	m_ClassifierFiles = new String[numClassifiers];
	files.copyInto(m_ClassifierFiles);

	m_ClassifierARFFs = new String[numClassifiers];
	ARFFs.copyInto(m_ClassifierARFFs);

	m_Classifiers = new DistributionClassifier[numClassifiers];
	m_ClassifierHeaders = new Instances[numClassifiers];

	// read the classifiers
	for (int ii=0; ii<numClassifiers; ii++) {
	    if (m_debug) {
		System.err.print("Reading classifier "+
		    m_ClassifierNames[ii]+" (");
		System.err.print(m_ClassifierFiles[ii]+")...");
	    }
	    ObjectInputStream ois;
	    InputStream is = new FileInputStream(m_ClassifierFiles[ii]);
	    // The ".gz" suffix alone decides whether the model is read through gzip.
	    if (m_ClassifierFiles[ii].endsWith(".gz")) {
		is = new GZIPInputStream(is);
	    }
	    ois = new ObjectInputStream(is);
	    // Every model must deserialize to a DistributionClassifier, or the cast throws.
	    m_Classifiers[ii] = (DistributionClassifier) ois.readObject();
	    ois.close();
	    ois = null;
	    is = null;
	    if (m_debug) {
		System.err.println("done.");
	    }
	    if (m_debug && m_Classifiers[ii] instanceof J48) {
		System.err.println(((J48)m_Classifiers[ii]).toSource("foo"));
	    }
	    
	    reader = new FileReader(m_ClassifierARFFs[ii]);
	    // A capacity of 0 keeps only the header. It defines attribute order and types for each
	    // data line.
	    m_ClassifierHeaders[ii] = new Instances(reader,0);
	    // The class is taken to be the last attribute of the ARFF header. Class indices in the
	    // distribution follow its value order.
	    m_ClassifierHeaders[ii].setClassIndex(m_ClassifierHeaders[ii].numAttributes()-1);
	    reader.close();
	    reader = null;
	}
    } 

    /** Score each data line of the data file and write the
     * resulting FSMs to the output.  
     */
    public void processData(String dataFile, String outputFilename)
	throws Exception {
	FileReader reader = new FileReader(dataFile);
	BufferedReader buff = new BufferedReader(reader);
	StringTokenizer st;
	
	String word = null;
	String line;
	// This threshold is fixed and independent of the -p silence probability.
	double minProb = 0.01;	 // filter out events with probabilities <= minProb

	FSM previousFSM = null;
	FSM silenceFSM = null;
	// This holds the probability of the pending silence. It is 0.0 until an "#optSil" or "#word"
	// line sets it.
	double silenceProb = 0.0;
	Writer writer;

	// An empty name or "-" sends the FSMs to standard output.
	if (outputFilename.equals("") || outputFilename.equals("-")) {
	    writer = new OutputStreamWriter(System.out);
	} else {
	    writer = new FileWriter(outputFilename);
	}

	// The order of the tests matters. Any other line starting with '#' falls through to the
	// observation branch and fails as an unknown classifier.
	while ((line = buff.readLine()) != null) {
	    // check for end of utterance
	    if (line.startsWith("#endUtt")) {
		// "#endUtt" with no data pending writes nothing. A pending "#optSil" is then kept for the
		// next data point.
		if (previousFSM != null) {
		    // if silence expected, append silence FSM to previousFSM
		    if (m_optWordSilence && silenceFSM == null) {
			// no silence was introduced by break, but includeSilence 
			// is true; create a default silence arc
			silenceFSM = new FSM(m_silencePhone+"\t+"+m_silenceWord, 1.0, true);
		    }
		    if (silenceFSM != null) {
			silenceFSM.normalize();
			previousFSM.append(silenceFSM);
			silenceFSM = null;
			silenceProb = 0.0;
		    }
		    // dump previous machine
		    writer.write(previousFSM.toString());
		    writer.flush();
		    previousFSM = null;
		}
	    // ends utterance
	    } 

	    // optional silence
	    else if (line.startsWith("#optSil")) {
		st = new StringTokenizer(line," \t");
		st.nextToken(); // processing command
		if (! st.hasMoreTokens()) {
		    silenceProb = m_defaultSilenceProb;
		} else {
		    // A non-numeric probability throws NumberFormatException and ends the run.
		    silenceProb = Double.valueOf(st.nextToken()).doubleValue();
		}
		silenceFSM = 
		    new FSM(m_silencePhone+"\t+"+m_silenceWord, 
			    silenceProb, true);	    
	    } 
	    
	    // word spec
	    else if (line.startsWith("#word")) {
		st = new StringTokenizer(line," \t");
		st.nextToken(); // processing command
		if (! st.hasMoreTokens()) {
		    throw new Exception("#word directive seen with no word in "+dataFile);
		}
		word = st.nextToken();
		// ensure we have a silence FSM! (even if it's all zero probs)
		// so we see the silence/word combination
		if (m_optWordSilence && silenceFSM == null) {
		    // no silence was introduced by break, but includeSilence 
		    // is true; create a default silence arc
		    silenceFSM = 
			new FSM(m_silencePhone+"\t+"+m_silenceWord, 
				m_defaultSilenceProb, true);
		    // silenceProb must match the silence FSM; the next data point is normalized with it.
		    silenceProb = m_defaultSilenceProb;
		}
	    }
	    
	    // other comment lines
	    else if (line.startsWith("##") || line.trim().equals("")) {
	    } 
	    
	    // build an observation
	    else {
		// Comma is a delimiter and runs of delimiters collapse. An empty field between commas
		// therefore shifts every later value one attribute to the left.
		st = new StringTokenizer(line, " \t,");
		// A line made only of commas and blanks passes the blank-line test but has no tokens.
		if (! st.hasMoreTokens()) {
		    throw new Exception("Bad format of file "+dataFile);
		} 
		String classifierName = st.nextToken();
		Integer iWhichClassifier = 
		    (Integer) m_ClassifierHash.get(classifierName);

		if (iWhichClassifier == null) {
		    throw new Exception("Unknown classifier "+
					classifierName+" in file "+dataFile);
		} 

		Instances whichHeaders = 
		    m_ClassifierHeaders[iWhichClassifier.intValue()];
		Instance line2score = 
		    new Instance(whichHeaders.numAttributes());
		line2score.setDataset(whichHeaders);

		int iAttr = 0;
		while (st.hasMoreTokens()) {
		    // A line must give exactly one value per header attribute, including the class
		    // attribute. A header with 5 attributes needs 5 values.
		    if (iAttr == whichHeaders.numAttributes()) {
			throw new Exception("Too many attibutes for classifier "+
					    m_ClassifierNames[iWhichClassifier.intValue()]+
					    " in file "+dataFile);
		    }
		    
		    String nextToken = st.nextToken();
		    if (whichHeaders.attribute(iAttr).isNumeric()) {
			try {
			    line2score.setValue(iAttr, 
			        Double.valueOf(nextToken).doubleValue());
			} catch (Exception ex) {
			    System.err.println("exception: "+ex.getMessage());
			    System.err.println("  classifier: "+
		                m_ClassifierNames[iWhichClassifier.intValue()]);
			    System.err.println("  attribute: "+
					       whichHeaders.attribute(iAttr).name());
			    System.err.println("  value: "+nextToken);
			    throw ex;
			}
		    } else {
			try {
			    line2score.setValue(iAttr, nextToken);
			} catch (Exception ex) {
			    System.err.println("exception: "+ex.getMessage());
			    System.err.println("  classifier: "+
		                m_ClassifierNames[iWhichClassifier.intValue()]);
			    System.err.println("  attribute: "+
					       whichHeaders.attribute(iAttr).name());
			    System.err.println("  value: "+nextToken);
			    throw ex;
			}
		    }
		    iAttr++;
		}

		if (iAttr != whichHeaders.numAttributes()) {
		    throw new Exception("Too few attibutes for classifier "+
					m_ClassifierNames[iWhichClassifier.intValue()]+
					" in file "+dataFile);
		}
		
		
		double[] curDistribution = 
		    m_Classifiers[iWhichClassifier.intValue()].
			  distributionForInstance(line2score);

		FSM finalFSM = null;

		for (int ii=0; ii<whichHeaders.numClasses(); ii++) {
		    // Classes at or below minProb are dropped. If every class is dropped, finalFSM stays
		    // null and the data point is fatal.
		    if (curDistribution[ii] <= minProb)
			continue;

		    
		    Vector names = new Vector(3);
		    StringTokenizer st2 = 
			new StringTokenizer(whichHeaders.classAttribute().value(ii),"_");
		    
		    // simply use class name as phone, 
		    // assuming in "phone_triphone" format
		    if (word != null) {
			// The class value is split on '_'. Only the first piece gets the tab and "+word". An
			// empty class value would throw NoSuchElementException here.
			names.addElement(st2.nextToken()+"\t+"+word);
		    } else {
			names.addElement(st2.nextToken());
		    }
		    while (st2.hasMoreTokens()) {
			names.addElement(st2.nextToken());
		    }
		    FSM newFSM = 
			new FSM(names, curDistribution[ii]);
		    if (finalFSM == null) {
			finalFSM = newFSM;
		    } else {
			finalFSM.addParallel(newFSM);
		    }
		}
		// A "#word" label applies only to the first data point after it; later points in the word
		// get bare phone names.
		word = null;

		if (finalFSM == null) {
		    throw new Exception("NULL FSM resulted from data "+line);
		}
		// With "#optSil 0.1" the value passed here is 0.9. A pending silence FSM carries that 0.1
		// and goes in front of the branches below.
		finalFSM.normalize(1.0-silenceProb);

		// insert silence FSM (and normalize for end of word)
		if (silenceFSM != null) {
		    // The silence goes before this data point's branches. silenceFSM is cleared so the
		    // same object is never reused.
		    silenceFSM.append(finalFSM);
		    finalFSM = silenceFSM;
		    silenceFSM = null;
		    silenceProb = 0.0;
		}
		
		if (previousFSM == null) {
		    previousFSM = finalFSM;
		} else {
		    previousFSM.append(finalFSM);
		}
	    }
	}
	reader.close();
	// Data left after the last "#endUtt" is still written, with the same closing silence as a
	// normal end of utterance.
	if (previousFSM != null) {
	    System.err.println("Warning: data file "+dataFile+" does not end "+
			       "with #endUtt");
	    if (m_optWordSilence && silenceFSM == null) {
		// no silence was introduced by break, but includeSilence 
		// is true; create a default silence arc
		silenceFSM = 
		    new FSM(m_silencePhone+"\t+"+m_silenceWord, 1.0, true);
	    }
	    if (silenceFSM != null) {
		silenceFSM.normalize();
		previousFSM.append(silenceFSM);
		silenceFSM = null;
	    }

	
	    writer.write(previousFSM.toString());
	    writer.flush();
	}
	buff = null;
	// Only a file writer is closed. Standard output is flushed but left open.
	if (writer instanceof FileWriter) {
		writer.close();
	}
    }

    /** Reads the classifiers and writes the FSMs for the given data file */
    static public void main(String[] args) {
	
	try {
	    ReadClassifier ec = new ReadClassifier(args);
	    // The constructor has already parsed the other options. Failures here are printed rather
	    // than rethrown.
	    String dataFile = Utils.getOption('i', args);
	    String outputFilename = Utils.getOption('o', args);
	    if (dataFile.length() != 0) {
		ec.processData(dataFile, outputFilename);
	    } else {
		throw new Exception("Name of data file not provided");
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
