/*
 * Command-line driver for processing messages. With "-r" first, it reads the saved graph file
 * named second, prints it and exits. Otherwise it selects the language from the "language"
 * property and unmarshals the message file named first with Castor. Each message goes in order to
 * one ShadowState, and if a second argument names an output directory, the graph is written there
 * after every message that changed the state. It ends by printing the message count and rate.
 */
package meldevan.shadow;

import meldevan.languages.Language;

import edu.vt.cs.meldevan.xml.Message;
import edu.vt.cs.meldevan.xml.Messages;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Formatter;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Command line entry point: processes a message file and optionally writes
 * each changed state graph to an output directory. With -r, reads back a
 * saved graph and prints it.
 */

public class Main {


	/**
	 * Setting the "verbose" system property to true, in any letter case, echoes each message as
	 * XML.
	 */
	public static boolean verbose = "true".equalsIgnoreCase(System.getProperty("verbose","false"));
	public static String language = System.getProperty("language","Java");
    
	public static void main(String[] args) throws Exception {
		if ("-r".equals(args[0])) {
			File graphFile = new File(args[1]);
			System.out.println("Reading back graph from: " + graphFile);
			ShadowState s = new ShadowState(graphFile);
			s.outputGraph(System.out);
			System.exit(0);
		}
		// The language is chosen before any message is processed, since code such as MemoryBlock's
		// char decoding reads Language.Settings.currentLanguage.
		Language.Settings.selectLanguage(Main.language);
		
		String dirprefix = args.length > 1 ? args[1] : null;
		File outputdir = null;
		if (dirprefix != null) {
			outputdir = new File(dirprefix);
			if(!outputdir.exists()) {
				// mkdir creates only the last path level; the isDirectory check that follows
				// rejects a failed creation or an existing plain file.
				outputdir.mkdir();
			}
			if(!outputdir.isDirectory())
				throw new Exception(outputdir + " is not a directory.");		
		}
		FileReader reader = new FileReader(args[0]);
		Messages msgs = (Messages) Unmarshaller.unmarshal(Messages.class,
				reader);

		ShadowState ss = new ShadowState();
		int i = 0;
		int nr = 0;
		long timetaken;
		long starttime = System.currentTimeMillis();
		
		for (Message msg : msgs.getMessage()) {
			i++;
			if(verbose) {
				System.out.print("processing msg: #" + i);
				Marshaller.marshal(msg, new PrintWriter(System.out));
				System.out.println("");
			}
			
			boolean change = ss.processMessage(msg);
			if (change) {
				nr++;
				if(outputdir != null) {
						StringBuffer b = new StringBuffer();
						Formatter f = new Formatter(b);
						// nr counts only state-changing messages, so files are numbered
						// consecutively from 1 with five-digit padding: the third change writes
						// state-00003.xml.
						f.format(outputdir + "/state-%05d.xml", nr);
						File ofile = new File(b.toString());
						System.out.println("writing " + ofile);
						ss.outputGraph(ofile, null);
				}
			}
		}
		timetaken = System.currentTimeMillis() - starttime;
		// avoid dividing by zero when processing took less than a millisecond
		if (timetaken <= 0)
			timetaken = 1;
		// Integer rate: 500 messages in 250 ms print 2000 msg/sec.
		System.out.println("processed " + i + " messages " + (1000*i)/timetaken + " msg/sec");
	}

}
