/*
 * Shows source files in a tabbed pane of read-only jEdit text areas, one tab per file, and selects
 * and scrolls to the line named by each Location it processes. Each file is read from its path,
 * prefixed with the source directory when one is set, on disk or else as a classpath resource; a
 * file that cannot be read shows the error text in its tab.
 */
package meldevan.utils;

import edu.vt.cs.meldevan.xml.Location;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTabbedPane;

import org.gjt.sp.jedit.IPropertyManager;
import org.gjt.sp.jedit.Mode;
import org.gjt.sp.jedit.buffer.JEditBuffer;
import org.gjt.sp.jedit.syntax.ModeProvider;
import org.gjt.sp.jedit.textarea.Selection;
import org.gjt.sp.jedit.textarea.StandaloneTextArea;
import org.gjt.sp.jedit.textarea.TextArea;

public class SourceView extends JTabbedPane implements LocationProcessor {
    
    
    /**
     * Maps a file name, without the prefix, to its tab index, or to -1 when creating the tab
     * threw, so that file is not retried and later calls for it return false at once.
     */
    private Map<String,Integer> files2Tab = 
	new HashMap<String,Integer>();
    private String srcDir;
    
    public void setSrcDirectory(String srcDir){
	this.srcDir = srcDir;
    }

    /**
     * Shows the location's file in its own tab (opened on first use)
     * and selects the location's line.
     */
    public boolean process(Location location){
	String file = location.getFile();
	if( srcDir != null ) file = srcDir + file;
	if(!files2Tab.containsKey(location.getFile())) {
	    try{
		addTab(location.getFile(), null, makeTextArea(file),file);
		// The new tab is the last one, so its index is the count minus one; stored indices stay
		// right only while tabs are appended and none are removed.
		files2Tab.put(location.getFile(),this.getTabCount()-1);
	    }catch(Exception e){
		files2Tab.put(location.getFile(),-1);
	    }
	}
	int tabIndex = files2Tab.get(location.getFile());
	if( tabIndex == -1 ) return false;
	setSelectedIndex(tabIndex);
	TextArea text = (TextArea) this.getComponentAt(tabIndex);
	JEditBuffer buffer = text.getBuffer();
	int lineno=(int)location.getLine()-1;
	// An out-of-range line throws ArrayIndexOutOfBoundsException, which is ignored; the tab stays
	// selected with no line marked.
	try{
	    text.setSelection
		(new Selection.Range(buffer.getLineStartOffset(lineno),
				     buffer.getLineEndOffset(lineno)));
	    text.scrollTo(lineno, 0, true);
	}catch(ArrayIndexOutOfBoundsException aie){}
	return false;
    }

    private TextArea makeTextArea(String file){
	StandaloneTextArea area = 
	    new StandaloneTextArea(new IPropertyManager(){
		    private final Properties props = new Properties();
		    {
			try {
			    // Key bindings load first and general properties second, so on a shared key the
			    // second file wins; the two view settings put after loading override both.
			    props.load(getClass().getResourceAsStream("/org/gjt/sp/jedit/jedit_keys.props"));
			    props.load(getClass().getResourceAsStream("/org/gjt/sp/jedit/jedit.props"));
			} catch (IOException ioe){ioe.printStackTrace(); }
			props.put("view.eolMarkers","false");
			props.put("view.wrapGuide","false");
		    }
		    @Override
		    public String getProperty(String name) {
			return (String)props.get(name);
		    }
		});
	// A java mode read from /modes/java.xml is registered with the shared ModeProvider on every
	// call, then applied to the new buffer.
	Mode mode = new Mode("java");
	mode.setProperty("file", "/modes/java.xml");
        ModeProvider.instance.addMode(mode);
	try {
	    StringBuilder b = new StringBuilder();
	    Reader stream=null;
	    // Tries the path as a file first, then the same string as a classpath resource.
	    try { stream = new FileReader(file);}
	    catch(FileNotFoundException fe) {
		InputStream istream = getClass().getResourceAsStream(file);
		if(istream == null){
		    throw new Exception( "Did not find file with path " + file 
					 +" (tried both opening as file and opening a resource)."
					 +"\nsrcdir=" + srcDir);
		} else {
		    stream = new InputStreamReader(istream);
		}
	    }
	    try (BufferedReader r = new BufferedReader(stream)) {
		String l;
		while((l = r.readLine())!=null) b.append(l).append('\n');
	    }
	    area.setText(b.toString());
	} catch(Exception e){ area.setText(e.toString());}
	JEditBuffer buffer = area.getBuffer();
	buffer.setMode(mode);
	buffer.setReadOnly(true);
	return area;
    }

}
