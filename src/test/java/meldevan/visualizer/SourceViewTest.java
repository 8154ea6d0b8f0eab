package meldevan.visualizer;

import static org.junit.Assert.assertEquals;

import meldevan.utils.SourceView;

import org.gjt.sp.jedit.syntax.DefaultTokenHandler;
import org.gjt.sp.jedit.syntax.Token;
import org.gjt.sp.jedit.textarea.TextArea;
import org.junit.Test;

public class SourceViewTest {

    @Test(timeout = 60000)
    public void locationSelectsItsLine() throws Exception {
        Gui gui = new Gui("-r", "/example.trace.xml", "-src-dir", "examples/", "-msg", "16");
        SourceView source = Gui.find(Gui.frame("Source Code View"), SourceView.class, null);
        assertEquals("Help", source.getTitleAt(0));
        assertEquals("Example.java", source.getTitleAt(source.getSelectedIndex()));
        TextArea text = (TextArea) source.getSelectedComponent();
        // message 16 is the location of line 15: n.value = value;
        assertEquals("        n.value = value;\n", text.getSelectedText());
        // the Java mode file is found: "public" opens line 5 as a keyword (KEYWORD2 in that mode)
        DefaultTokenHandler tokens = new DefaultTokenHandler();
        text.getBuffer().markTokens(4, tokens);
        assertEquals(Token.KEYWORD2, tokens.getTokens().id);
        assertEquals(6, tokens.getTokens().length);
    }
}
