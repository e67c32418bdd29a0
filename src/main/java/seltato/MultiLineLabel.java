package seltato;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.LinkedList;

import javax.swing.JLabel;

/**
 * A JLabel that wraps its text over several lines. Lines are broken at '\n' characters and at spaces;
 * a word that does not fit on a line by itself is broken between characters.
 */
public class MultiLineLabel extends JLabel {

	private static final long serialVersionUID = 6945340268282195951L;
	
	private LinkedList<JLabel> labels;
	
	/**
	 * Defaults to 0, left aligned.
	 */
	private int alignment;	// horizontal alignment: 0 = left, 1 = centered, 2 = right.
	
	private final void drawAlignedLine( Graphics g, FontMetrics fm, final int ascent, final String line, final int x, final int y, final int lineWidth ) {
		// Calculate X, Y according to alignment:
		int X = x, Y = y + ascent;
		// For a line width of 100 and text width of 60, centering shifts the text by 20 and right
		// alignment by 40.
		if ( alignment != 0 ) {
			final int w = fm.stringWidth( line );
			if ( alignment == 1 )
				X += ( ( lineWidth - w ) / 2 );
			else if ( alignment == 2 )
				X += ( lineWidth - w );
		}
		if ( g instanceof Graphics2D ) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		}
		g.setColor( getForeground() );
		g.drawString( line, X, Y );
	}

	private boolean wrapEnabled = false; 
	@Override
	public void setText( String text ) {
		super.setText( text );
		// The wrapping is computed in paintComponent, so a text change needs only a repaint.
		this.repaint();
		updateAccessibleName();
	}
	
	private final void updateAccessibleName() {
		StringBuffer text = new StringBuffer( getText() + "\n" );
		if ( null != labels )
			for ( JLabel jl : labels )
				if ( jl.isVisible() ) {
					text.append( jl.getText() );
					text.append( "\n" );
				}
		super.getAccessibleContext().setAccessibleName( text.toString() );
	}
	
	@Override
	public void paintComponent( final Graphics g ) {
		final Dimension sz = getSize();
		final int w = sz.width, h = sz.height;
		if ( isOpaque() ) {
			g.setColor( this.getBackground() );
			g.fillRect( 0, 0, w, h );
		}

		String text = this.getText();
		if ( text != null ) {
			int start = 0;
			FontMetrics fontMetrics = getToolkit().getFontMetrics( this.getFont() );
			// The baseline sits one maximum ascent below the line top, so tall glyphs are not
			// clipped.
			final int ascent = fontMetrics.getMaxAscent();	// the height when a line starts with each letter that can be "highest".
			final int x = 0;
			// Only lines whose full height fits are drawn. start becomes -1 once the last word has
			// been placed.
			for ( int y = 0; y + fontMetrics.getHeight() <= h && start != -1; y += fontMetrics.getHeight() ) {
				// skip leading spaces of the line
				while ( start < text.length() && text.charAt( start ) == ' ' )
					start++;
				int wEnd = start;
				int end = -1;
				String line = null;
				boolean atNewline = false;
				// Cut at \n first, if the part up to it fits.
				int newline = text.indexOf( '\n', start );
				if ( newline >= start ) {
					String part = text.substring( start, newline );
					// A part must be strictly narrower than the label to count as fitting.
					if ( fontMetrics.stringWidth( part ) < w ) {
						line = part;
						end = newline;
						atNewline = true;
					}
				}
				if ( ! atNewline ) {
					// Take as many words as fit on the line.
					for ( ; wEnd >= start; wEnd++ ) {
						wEnd = text.indexOf( ' ', wEnd );
						String part;
						if ( wEnd == -1 )
							part = text.substring( start );
						else
							part = text.substring( start, wEnd );
						if ( fontMetrics.stringWidth( part ) >= w )
							break;
						line = part;
						end = wEnd;
						if ( wEnd == -1 )
							break;
					}
				}
				// A single word wider than the label is cut at the last character that keeps it
				// narrower than the width.
				if ( line == null ) {
					// Not even the first word fits: break it between characters.
					int lineWidth = 0;
					int charEnd;
					for ( charEnd = start; charEnd < text.length(); charEnd++ ) {
						int charWidth = fontMetrics.charWidth( text.charAt( charEnd ) );
						if ( lineWidth + charWidth >= w )
							break;
						lineWidth += charWidth;
					}
					drawAlignedLine( g, fontMetrics, ascent, text.substring( start, charEnd ), x, y, w );
					start = charEnd;
				} else {
					drawAlignedLine( g, fontMetrics, ascent, line, x, y, w );
					// The '\n' itself is skipped. A trailing space is dropped by the leading-space
					// skip on the next line.
					start = end + ( atNewline ? 1 : 0 );
				}
			}
		}
	}
}
