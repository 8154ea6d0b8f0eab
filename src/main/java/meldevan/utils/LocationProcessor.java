/*
 * Declares a handler that takes source locations, plus a directory prefix for their file paths.
 * The GVim implementation drives a running gvim through its --remote options: it opens each new
 * file in a tab, switches tabs when the file changes, then jumps to the line and highlights it.
 */
package meldevan.utils;

import edu.vt.cs.meldevan.xml.Location;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface LocationProcessor {

    public void setSrcDirectory(String location);

    /** return true if we successfully processed same or
     *  to be processed with a different controller
     *
     */
    public boolean process(Location location);


    public class GVim implements LocationProcessor {
	
	/**
	 * Maps each file name, without the directory prefix, to its tab number; numbers start at 1 and
	 * rise by one per newly opened file.
	 */
	private Map<String,Integer> files2Tab = 
	    new HashMap<String,Integer>();
	private int nextTab = 0;
	private String srcDir;
	private String currentFile;
	
	public void setSrcDirectory(String location){
	    this.srcDir = location;
	}


	final String[] set_block = { 
	    "gvim", "--remote-send", 
	    ":highlight CursorLine guifg=white guibg=darkred<CR>" };

	final String[] set_cursor = {
	    "gvim", "--remote-send", ":set cursorline<CR>" };

	boolean verbose = false;

	/**
	 * Runs one gvim client process and waits for it to end, so commands reach the editor in the
	 * order sent; any failure is printed to standard error and otherwise ignored.
	 */
	private void sendGVimCommand(String[] cmd){
	    try {
		Process p = Runtime.getRuntime().exec(cmd);
		if(verbose) System.out.println(Arrays.toString(cmd));
		p.waitFor();
	    } catch (Exception e){ e.printStackTrace(System.err); }
	}

	public boolean process(Location location){
	    String file = location.getFile();
	    // The prefix is joined by plain concatenation, so it must end with a path separator.
	    if( srcDir != null ) file = srcDir + file;
	    if(verbose) System.out.println("Processing srclocation: " +
				       "FileName: " + file+ "Lineno: " +
				       location.getLine());
	    // A file seen for the first time is opened as a new tab, and the highlight style and
	    // cursor line are set for it.
	    if(!files2Tab.containsKey(location.getFile())) {
		String [] new_file = 
		{ "gvim", "--remote-tab", file};
		sendGVimCommand(new_file);
		sendGVimCommand(set_block);
		sendGVimCommand(set_cursor);
		files2Tab.put(location.getFile(),++nextTab);
	    }
	    if(!location.getFile().equals(currentFile)){
		currentFile=location.getFile();
		int tab = files2Tab.get(currentFile);
		// Sends the tab number before gt, for example "2gt", which in Vim selects tab 2.
		String [] set_tab = {"gvim", "--remote-send", tab+"gt"};
		sendGVimCommand(set_tab);
	    }
	    // A colon followed by the line number moves the cursor to that line; the highlight
	    // commands are sent again so the new line is marked.
	    String [] new_line = {
		"gvim", "--remote-send", ":"+location.getLine() + "<CR>" };
	    sendGVimCommand(new_line);
	    sendGVimCommand(set_block);
	    sendGVimCommand(set_cursor);
	    return true;
	}
    }
}
