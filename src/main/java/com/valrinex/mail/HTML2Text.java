package com.valrinex.mail;

import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Converts an HTML document to plain text: tags are dropped, text is kept, and a line ends at each
 * br and at the end of each block.
 */
public class HTML2Text {

    public String convert(String p_Html) throws Exception {
        final StringBuffer text = new StringBuffer();
        new ParserDelegator().parse(new StringReader(p_Html), new HTMLEditorKit.ParserCallback() {
            public void handleText(char[] p_Data, int p_Pos) {
                text.append(p_Data);
            }

            public void handleSimpleTag(HTML.Tag p_Tag, MutableAttributeSet p_Attributes, int p_Pos) {
                if (p_Tag == HTML.Tag.BR)
                    text.append('\n');
            }

            public void handleEndTag(HTML.Tag p_Tag, int p_Pos) {
                if (p_Tag.isBlock())
                    text.append('\n');
            }
        }, true);
        return text.toString();
    }
}
